/*
 * Minimal text-field operations that callers need, independent of toolkit.
 */
package ji.awt;

public interface jiTextFieldInterface
{
	void setVisible(boolean visible);
	boolean isVisible();
	
	void setText(String text);
	void setColumns(int columns);
}
