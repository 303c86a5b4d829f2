/*
 * Checked exception reporting a bad prototype configuration through its message.
 */
package ji.server.util;

public class InvalidPrototypeConfigurationException extends Exception {
    public InvalidPrototypeConfigurationException(String message) {
        super(message);
    }
}
