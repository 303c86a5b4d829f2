package lorvarix.filter.email.pageable;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.InlineView;

/**
 * A run of text of the paged email layout. A word with no break opportunity that is wider than
 * the line (long addresses and links are common in mail) may be broken between characters, so it
 * does not run past the edge of the page; text marked white-space: nowrap is never broken.
 */
public class CustomInlineView extends InlineView {

	public CustomInlineView(Element elem) {
		super(elem);
	}

	@Override
	public int getBreakWeight(int axis, float pos, float len) {
		int weight = super.getBreakWeight(axis, pos, len);
		// Forces a break only when Swing found no break point, the text is wider than the room,
		// and there is room at all. Nowrap text keeps BadBreakWeight.
		if (axis == View.X_AXIS && weight == View.BadBreakWeight && !isNoWrap()
				&& getPreferredSpan(View.X_AXIS) > len && len > 0) {
			return View.GoodBreakWeight;
		}
		return weight;
	}

	private boolean isNoWrap() {
		Object whiteSpace = getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE);
		return whiteSpace != null && "nowrap".equals(whiteSpace.toString());
	}
}
