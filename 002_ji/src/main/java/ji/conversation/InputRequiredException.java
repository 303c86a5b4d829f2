/*
 * Contract for exceptions that report why input is required, by status code and conversation id.
 */
package ji.conversation;

public interface InputRequiredException
{
  int MISSING = 5;
  int INVALID = 6;
  int INSUFFICIENT = 8;

  boolean isMissing();
  boolean isInvalid();
  boolean isInsufficient();

  String getConversationId();
}
