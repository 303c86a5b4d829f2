/*
 * Read-only view of a toolbar's custom buttons: ids, count and scripts.
 */
package ji.document;

public interface CustomButtonToolbarPanel
{

	public int getToolbarlId();
	
	public int getCustomButtonsCount();
		
	public int getCustomButtonId(int at_pos);
	
	public String getCustomButtonScript(int at_pos);

}
