package ji.util;

/**
 * This interface provides method to validate a string against a regular expression.
 * 
 */
public interface InputValidator {

  /**
   * Validates a string against a regular expression.
   * 
   * @param input The string to be validated
   * @param regex The regular expression
   * @return true if the string matches the regular
   *   expression, false otherwise.
   */
  public boolean isValid(String input, String regex);
}
