package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Moves the children of a vertical box of the paged layout so that none is cut by a page break:
 * a child that is not split across pages itself (not PageSplittable) and that crosses the bottom of
 * the printable area is pushed onto the next page, as is a block asking for a break before it;
 * the children after a block asking for a break after it start on a new page. Splittable children
 * are told where they start so they can do the same for their own content.
 */
final class PageBreaks {

	private PageBreaks() {
	}

	/**
	 * Adjusts offsets in place and returns the extra height the pushes add to the box.
	 *
	 * @param yOffset where the box starts in the page sequence
	 */
	static int layout(View box, int yOffset, int[] offsets, int[] spans) {
		PageFormat format = CustomViewUtils.getPageFormat(box);
		// Without a page format (not printing) nothing moves.
		if (format == null) {
			return 0;
		}
		int shift = 0;
		// Guards against layout arrays shorter than the view count.
		int n = Math.min(box.getViewCount(), offsets.length);
		boolean breakPending = false;
		for (int i = 0; i < n; i++) {
			View child = box.getView(i);
			if (breakPending || (child instanceof BlockLevelElement && ((BlockLevelElement) child).pageBreakBefore())) {
				// Moves to the top of the next page's printable area; a child already there does
				// not move.
				shift += toNextPage(yOffset + offsets[i] + shift, format);
				breakPending = false;
			}
			// A child taller than the printable area would not fit on any page, so it is left
			// where it falls.
			if (!(child instanceof PageSplittable) && spans[i] <= format.getImageableHeight()) {
				shift += CustomViewUtils.spillsOverPage(yOffset, shift, offsets[i], spans[i], format);
			}
			// The shift accumulates, so every later child moves along with the earlier pushes.
			offsets[i] += shift;
			if (child instanceof PageSplittable) {
				((PageSplittable) child).setYOffset(yOffset + offsets[i]);
			}
			if (child instanceof BlockLevelElement && ((BlockLevelElement) child).pageBreakAfter()) {
				// A break after the last child is not carried forward; later content belongs to
				// the parent.
				breakPending = i < n - 1;
			}
		}
		return shift;
	}

	/**
	 * The distance from y to the top of the printable area of the next page; 0 at the top of a
	 * page already.
	 */
	private static int toNextPage(int y, PageFormat format) {
		double pageHeight = format.getHeight();
		double top = format.getImageableY();
		// With page height 800 and imageable top 50: y=900 is on page 1, whose printable area
		// starts at 850, so the result is 750, landing at 1650. A y of 850, or one in the top
		// margin such as 820, gives 0.
		int page = (int) Math.floor(y / pageHeight);
		double pageStart = page * pageHeight + top;
		if (y <= pageStart) {
			return 0;
		}
		return (int) Math.ceil((page + 1) * pageHeight + top - y);
	}

	/**
	 * True when the element (or its CSS2 block attributes) asks for "always" on the attribute.
	 */
	static boolean isAlways(Element element, CSS2.Attribute attribute) {
		if (element == null) {
			return false;
		}
		// String.valueOf turns a missing attribute into "null", which reads as false.
		if ("always".equals(String.valueOf(element.getAttributes().getAttribute(attribute)))) {
			return true;
		}
		// Falls back to the element's own CSS2 attributes when the resolved set does not hold the
		// property.
		if (element instanceof PageableHTMLDocument.CSS2BlockElement) {
			AttributeSet local = ((PageableHTMLDocument.CSS2BlockElement) element).getLocalAttributes();
			return local != null && "always".equals(String.valueOf(local.getAttribute(attribute)));
		}
		return false;
	}
}
