/*
 * Checked exception without a message, thrown by uncrypt when decoding fails.
 */
package valritor.util;

public class jiDataCorruptedException extends Exception {
}
