/*
 * Holds two shared string keys, "i18n" and "label", for conversation code.
 */
package ji.conversation;

public interface Constant
{
  String I18N = "i18n";
  String LABEL = "label";
}
