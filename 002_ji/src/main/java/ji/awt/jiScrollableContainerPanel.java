/*
 * Hosts one content component in a panel with no layout manager and, in swing mode, scrolls it by
 * hand with its own vertical and horizontal scrollbars plus a filler panel for the corner between
 * them. setupScrollbar measures the content against the parent's size, shows or hides each bar,
 * and sets the bars' ranges. setBounds then lays out the bars and corner for the current
 * visibility. It also moves the content to a negative offset, and enlarges it by the same amount,
 * so the scrolled part shows. adjustmentValueChanged repeats that content shift whenever a bar
 * moves. Right-to-left mode, read from the document config, puts the vertical bar on the left.
 */
package ji.awt;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import ji.document.jiDocumentConfig;
import ji.graphic.jiBorder;
import ji.graphic.jiScrollbar;
import ji.v1base.jiPanel;

public class jiScrollableContainerPanel extends Panel implements AdjustmentListener
{
	/**
	 * Cast to Component when added, so it must be an AWT Component as well as implement the
	 * interface.
	 */
	private jiSwingComponentInterface containedComponent;
	private jiScrollbar verticalScrollBar;
	private jiScrollbar horizontalScrollBar;
	private jiPanel resizeTool;
	private String parentId;
	/**
	 * Only when true are the scrollbars and corner panel created; otherwise those fields stay null
	 * and the content is simply sized to this panel.
	 */
	private boolean swing;

	public jiScrollableContainerPanel(jiSwingComponentInterface containedComponent, boolean swing, String parentId)
	{
		super();

		this.containedComponent = containedComponent;
		this.parentId = parentId;
		this.swing = swing;

		if (isRTL())
			applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		else
			applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		
		setLayout(null);

		// In left-to-right mode the content is added before the bars, and in right-to-left mode
		// after them, so its child index (and stacking order relative to the bars) differs between
		// the two modes.
		if (!isRTL())
			add((Component)this.containedComponent);

		if (swing)
		{
			verticalScrollBar = new jiScrollbar(Adjustable.VERTICAL, 1, parentId);
			verticalScrollBar.addAdjustmentListener(this);	
			verticalScrollBar.setVisible(false);
			// Only the 18 px thickness matters here; the length is set by setBounds once the bar
			// becomes visible.
			verticalScrollBar.setSize(18, 0);
			verticalScrollBar.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			add(verticalScrollBar);
			// The 40 px block increment holds only until setupScrollbar replaces it with the
			// viewport size.
			verticalScrollBar.setUnitIncrement(40);
			verticalScrollBar.setBlockIncrement(40);

			horizontalScrollBar = new jiScrollbar(Adjustable.HORIZONTAL, 1, parentId);
			horizontalScrollBar.addAdjustmentListener(this);	
			horizontalScrollBar.setVisible(false);
			horizontalScrollBar.setSize(0, 18);
			add(horizontalScrollBar);
			horizontalScrollBar.setUnitIncrement(40);
			horizontalScrollBar.setBlockIncrement(40);

			resizeTool = new jiPanel(parentId);
			resizeTool.setBorderStyle(jiBorder.NONE);
			add(resizeTool);
		}
			
		if (isRTL())
			add((Component)this.containedComponent);

	}

	public void setVisible(boolean b)
	{
		super.setVisible(b);
		if (containedComponent != null)
			containedComponent.setVisible(b);
		if (verticalScrollBar != null)
			verticalScrollBar.setVisible(b);
		if (horizontalScrollBar != null)
			horizontalScrollBar.setVisible(b);
		if (resizeTool != null)
			resizeTool.setVisible(b);
		
		// setVisible(true) has just shown both bars, so setupScrollbar is needed to hide whichever
		// one the content does not need.
		if (b)
			setupScrollbar();
	}
		
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);

		int newVX = 0;
		int newHY = 0;

		// Each bar's length is shortened by the other bar's thickness when both are visible, so
		// they do not overlap in the corner.
		if (isScrollbarVisible())
		{
			Rectangle vRect = verticalScrollBar.getBounds();
			newVX = width - verticalScrollBar.getWidth();
			if (!getComponentOrientation().equals(ComponentOrientation.RIGHT_TO_LEFT))
			{
				verticalScrollBar.setBounds(newVX, 0, verticalScrollBar.getWidth(), height - (isHScrollbarVisible() ? horizontalScrollBar.getHeight() : 0));
			}
			else
			{
				verticalScrollBar.setBounds(0, 0, verticalScrollBar.getWidth(), height - (isHScrollbarVisible() ? horizontalScrollBar.getHeight() : 0));
			}
		}

		if (isHScrollbarVisible())
		{
			Rectangle hRect = horizontalScrollBar.getBounds();
			newHY = height - horizontalScrollBar.getHeight();
			if (getComponentOrientation().equals(ComponentOrientation.RIGHT_TO_LEFT) && isScrollbarVisible())
			{
				horizontalScrollBar.setBounds(verticalScrollBar.getWidth(), newHY, width - (isScrollbarVisible() ? verticalScrollBar.getWidth() : 0), horizontalScrollBar.getHeight());
			}
			else
			{
				horizontalScrollBar.setBounds(0, newHY, width - (isScrollbarVisible() ? verticalScrollBar.getWidth() : 0), horizontalScrollBar.getHeight());
			}
		}

		// The corner panel fills the square where the two bars meet, at (newVX, newHY), only when
		// both bars are visible.
		if (isScrollbarVisible() && isHScrollbarVisible() && (newVX != 0 && newHY != 0))
		{
			resizeTool.setVisible(true);
			resizeTool.setBounds(newVX, newHY, verticalScrollBar.getWidth(), horizontalScrollBar.getHeight());
		}
		else if (resizeTool != null)
			resizeTool.setVisible(false);

		Rectangle b = getBounds();
		
		int componentWidth = width;
		int componentHeight = height;
		x = 0;
		y = 0;
		
		// The content is shifted up and left by the scroll values and grown by the same amounts.
		// Example: height 300, vertical value 100, no horizontal bar gives y = -100 and height
		// 400, so content rows 100 to 399 fill the panel.
		if (swing)
		{
			int vscroll = getScrollValue();
			if (vscroll > 0)
			{
				componentHeight += vscroll;
				y = -vscroll;
			}
			
			int hvscroll = getScrollHValue();
			if (hvscroll > 0)
			{
				componentWidth += hvscroll;
				x = -hvscroll;
			}

			if (isScrollbarVisible()) 
				componentWidth -= verticalScrollBar.getWidth();	
			if (isHScrollbarVisible())
				componentHeight -= horizontalScrollBar.getHeight();	
		}

		// With a left-side vertical bar, the content starts right of the bar instead of at the
		// shifted x.
		if (!getComponentOrientation().equals(ComponentOrientation.RIGHT_TO_LEFT) || !isScrollbarVisible()) 	
			containedComponent.setBounds(x, y, componentWidth, componentHeight);
		else
			containedComponent.setBounds(verticalScrollBar.getWidth(), y, componentWidth, componentHeight);
	
	}

	public void adjustmentValueChanged(AdjustmentEvent event)
	{
		// Both bars exist only in swing mode, so checking one for null covers both.
		if (verticalScrollBar != null && (event.getSource() == verticalScrollBar || event.getSource() == horizontalScrollBar))
		{
			Rectangle componentBounds = getBounds();
			int newWidth = componentBounds.width;
			int newHeight = componentBounds.height;

			if (isScrollbarVisible())
				newWidth -= verticalScrollBar.getWidth();
			if (isHScrollbarVisible())
				newHeight -= horizontalScrollBar.getHeight();

			containedComponent.getBounds();
			int newY = verticalScrollBar.getValue();
			int newX = horizontalScrollBar.getValue();

			// Same offset rule as in setBounds, but driven by the raw bar values.
			if (!getComponentOrientation().equals(ComponentOrientation.RIGHT_TO_LEFT) || !isScrollbarVisible())
				containedComponent.setBounds(-newX, -newY, newWidth+newX, newHeight+newY);
			else
				containedComponent.setBounds(verticalScrollBar.getWidth()-newX, -newY, newWidth+newX, newHeight+newY);
		}
	}

	public boolean isScrollbarVisible()
	{
		if (verticalScrollBar != null)
			return verticalScrollBar.isVisible();
		else
			return false;
	}

	private boolean isHScrollbarVisible()
	{
		if (horizontalScrollBar != null)
			return horizontalScrollBar.isVisible();
		else
			return false;
	}

	/**
	 * Uses the parent's size as the viewport, compares it with the content's total row height and
	 * preferred width, toggles each bar, then sets each visible bar's range from the overflow.
	 */
	public void setupScrollbar()
	{
		if (verticalScrollBar == null)
			return;

		Rectangle parentBounds = new Rectangle();
		Dimension parentSize = new Dimension();
		// Without a parent the viewport is 0 x 0, and the vpHeight > 0 and vpWidth > 0 tests then
		// hide both bars.
		if (getParent() != null)
		{
			parentBounds.setBounds(getParent().getBounds());
			parentSize.setSize(getParent().getSize());
		}

		int totalHeight = containedComponent.getTotalRowHeight();
		int vpHeight = parentSize.height;

		Dimension componentSize = containedComponent.getComponent().getPreferredSize();
		int totalWidth = componentSize.width;
		int vpWidth = parentSize.width;

		int thumbSize = 0;
		
		// The vertical bar is decided first against the height left by the current horizontal bar;
		// the horizontal test below then sees the vertical bar's new state.
		if (totalHeight > vpHeight-(isHScrollbarVisible() ? horizontalScrollBar.getHeight() : 0) && vpHeight > 0)
		{
			if (!verticalScrollBar.isVisible())
			{
				verticalScrollBar.setVisible(true);
				// Each change of visibility re-runs setBounds with the parent's bounds so bars,
				// corner and content are laid out again.
				setBounds(parentBounds.getBounds());
			}
		}
		else
		{
			if (verticalScrollBar.isVisible())
			{
				verticalScrollBar.setVisible(false);
				setBounds(parentBounds.getBounds());
			}
		}
		
		if (totalWidth > vpWidth-(isScrollbarVisible() ? verticalScrollBar.getWidth() : 0) && vpWidth > 0)
		{
			if (!horizontalScrollBar.isVisible())
			{
				horizontalScrollBar.setVisible(true);
				setBounds(parentBounds.getBounds());
			}
		}
		else
		{
			if (horizontalScrollBar.isVisible())
			{
				horizontalScrollBar.setVisible(false);
				setBounds(parentBounds.getBounds());
			}
		}
		
		if (verticalScrollBar.isVisible())
		{
			vpHeight = vpHeight-(isHScrollbarVisible() ? horizontalScrollBar.getHeight() : 0);
			int difference = totalHeight - vpHeight;
			int currentScroll = verticalScrollBar.getValue();

			if (totalHeight > 0 && difference != 0)
			{
				double ratio = 100 / (double)totalHeight;
				double newRatio = ratio * vpHeight;
				newRatio = newRatio / 100;
				
				int blockSize = vpHeight;
				thumbSize = (int)(totalHeight * newRatio);

				// Example: total height 1000 and viewport 300 give a difference of 700, so the bar
				// gets visible amount 300, minimum 0 and maximum 700, keeping the current value.
				verticalScrollBar.setValues(currentScroll, blockSize, 0, difference);
				verticalScrollBar.setBlockIncrement(blockSize);
			}
		}
		
		if (horizontalScrollBar.isVisible())
		{
			vpWidth = vpWidth-(isScrollbarVisible() ? verticalScrollBar.getWidth() : 0);
			int difference = totalWidth - vpWidth;
			int currentHScroll = horizontalScrollBar.getValue();

			if (totalWidth > 0 && difference != 0)
			{
				double ratio = 100 / (double)totalWidth;
				double newRatio = ratio * vpWidth;
				newRatio = newRatio / 100;
				
				int blockSize = vpWidth;
				thumbSize = (int)(totalWidth * newRatio);

				horizontalScrollBar.setValues(currentHScroll, blockSize, 0, difference);
				horizontalScrollBar.setBlockIncrement(blockSize);
			}
		}

		if (resizeTool != null)
			resizeTool.setVisible(verticalScrollBar.isVisible() && horizontalScrollBar.isVisible());
	}

	public void paintComponents(Graphics g)
	{
		super.paintComponents(g);
	}
	
	/**
	 * Listeners are removed before the bars are released so no adjustment event reaches this panel
	 * during teardown.
	 */
	public void releaseResources()
	{
		if (verticalScrollBar != null)
		{
			verticalScrollBar.removeAdjustmentListener(this);
			verticalScrollBar.releaseResources();
			remove(verticalScrollBar);
		}
		
		if (horizontalScrollBar != null)
		{
			horizontalScrollBar.removeAdjustmentListener(this);
			horizontalScrollBar.releaseResources();
			remove(horizontalScrollBar);
		}
		
		if (resizeTool != null)
		{
			resizeTool.releaseResources();
			remove(resizeTool);
			resizeTool = null;
		}
	}
		
	public void paint(Graphics g)
	{
		super.paint(g);
	}
	
	/**
	 * Calls paint directly, skipping the background clear that Component.update does first.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}
	
	public void repaint()
	{
		super.repaint();
	}

	public void validate()
	{
		super.validate();
	}
	
	/**
	 * Returns 0 when the bar is absent or hidden, so setBounds applies no vertical offset then.
	 */
	public int getScrollValue()
	{
		if (verticalScrollBar != null && verticalScrollBar.isVisible())
		{
			return verticalScrollBar.getValue();
		}
		else
			return 0;
	}
	
	public int getScrollHValue()
	{
		if (horizontalScrollBar != null && horizontalScrollBar.isVisible())
		{
			return horizontalScrollBar.getValue();
		}
		else
			return 0;
	}
	
	public void setScrollValue(int value)
	{
		if (verticalScrollBar != null)
			verticalScrollBar.setValue(value);
	}
	
	/**
	 * Only the vertical position is reset to the top; the horizontal value is left as it is.
	 */
	public void clear()
	{
		if (verticalScrollBar != null)
		{
			verticalScrollBar.setValue(0);
			setupScrollbar();
		}
	}

	/**
	 * Read on each call from the per-document config keyed by parentId.
	 */
	public boolean isRTL()
	{
		return jiDocumentConfig.isSet(parentId, jiDocumentConfig.RTL_GUI);
	}

}
