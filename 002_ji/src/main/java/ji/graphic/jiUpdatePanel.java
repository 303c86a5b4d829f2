/*
 * Contract for receivers of a progress percentage and its message text.
 */
package ji.graphic;

public interface jiUpdatePanel
{
	public void setProgressPercent(int percent);
	public void setProgressText(String text);
}
