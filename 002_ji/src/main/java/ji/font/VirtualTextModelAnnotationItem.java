/*
 * Adapts an annotation item to the text model interface and forwards every call to it except
 * getRectangle. The x and y are rescaled once, at construction, from the annotation's recorded
 * page size to the given page size. getRectangle then writes them into the rectangle the wrapped
 * item returns.
 */
package ji.font;

import java.awt.Dimension;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.jiAnnotationParseHelper;
import ji.awt.jiRectangle;

/*******************************************************************************
  * <b>Description</b>: Wraps an annotation item, scaling its position from the
  * annotation's page size to the given page size.
*******************************************************************************/
public class VirtualTextModelAnnotationItem implements TextModelAnnotationItem
{
	private final jiAnnotationItem annotItem;
	private final long x;
	private final long y;

	public VirtualTextModelAnnotationItem(jiAnnotationItem annot, Dimension pageSize)
	{
		super();
		this.annotItem = annot;

		Dimension annotPageSize = this.annotItem.getPageSize();

		if (annotPageSize != null)
		{
			// A zero annotation dimension gives a ratio of 0, which collapses that coordinate to 0
			// instead of dividing by zero. Example: annotation page width 1000, target width 500
			// and x 300 give round(300 * 0.5) = 150.
			double wRatio = (annotPageSize.width == 0) ? 0 : (double) pageSize.width / annotPageSize.width;
			double hRatio = (annotPageSize.height == 0) ? 0 : (double) pageSize.height / annotPageSize.height;

			this.x = Math.round(annot.getX() * wRatio);
			this.y = Math.round(annot.getY() * hRatio);
		}
		else
		{
			// Without a recorded page size the coordinates are copied unscaled.
			this.x = annot.getX();
			this.y = annot.getY();
		}
	}

	@Override
	public String getText()
	{
		return this.annotItem.getText();
	}

	@Override
	public int getTextAlignment()
	{
		return this.annotItem.getTextAlignment();
	}

	@Override
	public int getExtendedTextAlignment()
	{
		return this.annotItem.getExtendedTextAlignment();
	}

	@Override
	public jiRectangle getRectangle()
	{
		jiRectangle rect = this.annotItem.getRectangle();

		// Only the position is replaced, so width and height stay unscaled. If the wrapped item
		// returns its own rectangle, that rectangle's position changes too.
		rect.x = this.x;
		rect.y = this.y;

		return rect;
	}

	@Override
	public ji.font.api.jiFontResource getFontResource(jiAnnotationParseHelper helper)
	{
		return this.annotItem.getFontResource(helper);
	}

	@Override
	public int getTextRotation()
	{
		return this.annotItem.getTextRotation();
	}

	@Override
	public int getFlip()
	{
		return this.annotItem.getFlip();
	}

	@Override
	public int getRotation()
	{
		return this.annotItem.getRotation();
	}

	@Override
	public boolean isAllowTextRubberbandHeightAdjust()
	{
		return this.annotItem.isAllowTextRubberbandHeightAdjust();
	}

	@Override
	public long getTextBorderWidth()
	{
		return this.annotItem.getTextBorderWidth();
	}

	@Override
	public long getTextBorderHeight()
	{
		return this.annotItem.getTextBorderHeight();
	}

	@Override
	public boolean isNewFont()
	{
		return this.annotItem.isNewFont();
	}

	@Override
	public void setTextCropped(boolean txtTruncate)
	{
		this.annotItem.setTextCropped(txtTruncate);
	}
}
