/*
 * Two boolean callbacks: one takes no arguments, the other takes a file path string.
 */
package valritor.zip;

public interface jiFileInUseCallback {
	boolean detectInUseFiles();
	boolean processInUseFile(String filePath);
}
