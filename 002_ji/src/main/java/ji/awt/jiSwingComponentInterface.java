/*
 * Describes the content that the scrollable container panel hosts: it measures height by total row
 * height and width by getComponent's preferred size.
 */
package ji.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

public interface jiSwingComponentInterface
{
	public void repaint();

	public Dimension getPreferredSize();
	public Rectangle getBounds();
	public void setBounds(int x, int y, int width, int height);
	
	public void clear();
	
	public void setVisible(boolean visible);
	public boolean isVisible();

	public boolean isSwing();
	
	public Component getComponent();

	public int getRows();
	public int getTotalRowHeight();
	public void makeVisible(int index);
	public Rectangle getItemBounds(int index);

	public void beginBulkAdd();
	public void finishBulkAdd();

	public void releaseResources();
}
