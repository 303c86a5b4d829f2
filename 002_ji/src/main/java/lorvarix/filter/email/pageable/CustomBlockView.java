package lorvarix.filter.email.pageable;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.SizeRequirements;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * A block (div, list item, cell, body ...) of the paged email layout: a vertical box that takes
 * its insets, background and border from the style sheet and keeps its children clear of page
 * breaks.
 */
public class CustomBlockView extends CustomBoxView implements PageSplittable, BlockLevelElement {

	/** The CSS view attributes of the block. */
	protected AttributeSet attr;
	/** Paints the block's background and border. */
	protected StyleSheet.BoxPainter painter;
	protected Object cssWidth;
	protected Object cssHeight;

	private int yOffset;
	private int extraSpan;

	public CustomBlockView(Element elem) {
		super(elem, View.Y_AXIS);
	}

	protected StyleSheet getStyleSheet() {
		Document doc = getDocument();
		// Outside an HTMLDocument a fresh empty sheet is used, so the view still gets attributes
		// and a painter.
		return doc instanceof HTMLDocument ? ((HTMLDocument) doc).getStyleSheet() : new StyleSheet();
	}

	/**
	 * Reads the view attributes, box painter, insets, width and height of the block.
	 */
	protected void setPropertiesFromAttributes() {
		StyleSheet sheet = getStyleSheet();
		attr = sheet.getViewAttributes(this);
		painter = sheet.getBoxPainter(attr);
		// Insets and sizes are read only when the sheet resolved attributes; otherwise the
		// previous values stay.
		if (attr != null) {
			setInsets((short) painter.getInset(TOP, this), (short) painter.getInset(LEFT, this),
					(short) painter.getInset(BOTTOM, this), (short) painter.getInset(RIGHT, this));
			cssWidth = attr.getAttribute(CSS.Attribute.WIDTH);
			cssHeight = attr.getAttribute(CSS.Attribute.HEIGHT);
		}
	}

	@Override
	public void setParent(View parent) {
		super.setParent(parent);
		// Style is resolved only once the view is in a hierarchy. Removal passes null and leaves
		// the old values in place.
		if (parent != null) {
			setPropertiesFromAttributes();
		}
	}

	@Override
	public AttributeSet getAttributes() {
		// Resolved lazily, for calls made before setParent.
		if (attr == null) {
			attr = getStyleSheet().getViewAttributes(this);
		}
		return attr;
	}

	@Override
	public void changedUpdate(DocumentEvent changes, Shape a, ViewFactory f) {
		super.changedUpdate(changes, a, f);
		int pos = changes.getOffset();
		// Attributes are re-read only when the change covers the whole element; a change inside it
		// leaves them as they are.
		if (pos <= getStartOffset() && (pos + changes.getLength()) >= getEndOffset()) {
			setPropertiesFromAttributes();
		}
	}

	@Override
	public void paint(Graphics g, Shape allocation) {
		Rectangle a = allocation.getBounds();
		// The painter is null until the view has been given a parent.
		if (painter != null) {
			painter.paint(g, a.x, a.y, a.width, a.height, this);
		}
		// Background and border are painted first so the children draw over them.
		super.paint(g, allocation);
	}

	// paging

	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}

	public int getYOffset() {
		return yOffset;
	}

	public boolean pageBreakBefore() {
		return PageBreaks.isAlways(getElement(), CSS2.Attribute.PAGE_BREAK_BEFORE);
	}

	public boolean pageBreakAfter() {
		return PageBreaks.isAlways(getElement(), CSS2.Attribute.PAGE_BREAK_AFTER);
	}

	/**
	 * Lays the children out as the box does, then moves them clear of page breaks; when that
	 * changes the block's height the block asks to be measured again.
	 */
	@Override
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		super.layoutMajorAxis(targetSpan, axis, offsets, spans);
		int previous = extraSpan;
		// Returns how far the children were pushed. A change asks the parent to measure again, and
		// the new requirements include the push. The loop settles once the push stays the same.
		extraSpan = PageBreaks.layout(this, yOffset, offsets, spans);
		if (extraSpan != previous) {
			preferenceChanged(null, axis == X_AXIS, axis == Y_AXIS);
		}
	}

	@Override
	protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
		SizeRequirements req = super.calculateMajorAxisRequirements(axis, r);
		// Height grows by the push from the last layout. Maximum is raised so preferred never
		// exceeds it.
		if (extraSpan > 0) {
			req.minimum += extraSpan;
			req.preferred += extraSpan;
			req.maximum = Math.max(req.maximum, req.preferred);
		}
		return req;
	}
}
