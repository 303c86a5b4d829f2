/*
 * Checked exception type that declares no fields, constructors or methods of its own.
 */
package ji.document;

public class SilentPollingWorkerException extends Exception {

}
