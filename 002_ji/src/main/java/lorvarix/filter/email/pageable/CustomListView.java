package lorvarix.filter.email.pageable;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.html.ListView;

/**
 * A list (ul, ol, menu, dir) of the paged email layout: list markers as the HTML list view draws
 * them, with its items kept clear of page breaks.
 */
public class CustomListView extends ListView implements PageSplittable, BlockLevelElement {

	private int yOffset;
	private int extraSpan;

	public CustomListView(Element elem) {
		super(elem);
	}

	/**
	 * Set by the enclosing box's PageBreaks.layout with where this list starts in the page
	 * sequence.
	 */
	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}

	public boolean pageBreakBefore() {
		return PageBreaks.isAlways(getElement(), CSS2.Attribute.PAGE_BREAK_BEFORE);
	}

	public boolean pageBreakAfter() {
		return PageBreaks.isAlways(getElement(), CSS2.Attribute.PAGE_BREAK_AFTER);
	}

	@Override
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		super.layoutMajorAxis(targetSpan, axis, offsets, spans);
		int previous = extraSpan;
		// Items are pushed clear of page breaks. Only height changes, so only the vertical
		// preference is reported.
		extraSpan = PageBreaks.layout(this, yOffset, offsets, spans);
		if (extraSpan != previous) {
			preferenceChanged(null, false, true);
		}
	}

	@Override
	protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
		SizeRequirements req = super.calculateMajorAxisRequirements(axis, r);
		// Height grows by the push from the last layout, keeping maximum at least preferred.
		if (extraSpan > 0) {
			req.minimum += extraSpan;
			req.preferred += extraSpan;
			req.maximum = Math.max(req.maximum, req.preferred);
		}
		return req;
	}
}
