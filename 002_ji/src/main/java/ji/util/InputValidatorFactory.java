package ji.util;

/**
 * This class creates the instance of an InputValidator implementation.
 * 
 *  @see ji.util.InputValidator
 *  @see ji.util.RegexInputValidator
 *  
 */
public class InputValidatorFactory {

  /**
   * Creates an instance of the InputValidator implementation.
   * 
   * @return InputValidator object.
   */
  public static InputValidator createInputValidator() {
    // A new validator is returned on each call.
    return new RegexInputValidator();
  }
}
