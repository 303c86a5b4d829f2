/*
 * Receiver for progress reports: a status text with a title flag, and a whole-number percentage.
 */
package valritor.zip;

public interface jiZipProgress {
	void setText(String text,boolean showTaskInTitle);
	void setPercent(int percent);//0-100
}
