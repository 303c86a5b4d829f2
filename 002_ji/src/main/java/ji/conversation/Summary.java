/*
 * Exposes the id of the question a summary refers to.
 */
package ji.conversation;

public interface Summary
{
  String getQuestionId();
}
