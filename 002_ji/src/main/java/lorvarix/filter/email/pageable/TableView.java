package lorvarix.filter.email.pageable;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.SizeRequirements;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * An HTML table of the paged email layout: a vertical box of rows (and an optional caption) over
 * a grid of columns. Column widths come from the cells' minimum and preferred widths (a cell
 * spanning several columns counts over all of them) and are shared by every row, so cells line up.
 * The table creates its own rows and cells and hands every other element to the document's view
 * factory.
 */
public class TableView extends CustomBoxView implements ViewFactory {

	/** The CSS view attributes of the table. */
	protected AttributeSet attr;
	/** Paints the table's background and border. */
	protected StyleSheet.BoxPainter painter;
	/** The child index of the caption, or -1. */
	protected int captionIndex = -1;
	/** The width of each column from the last layout across the table. */
	protected int[] columnSpans = new int[0];
	/** The start of each column from the last layout across the table. */
	protected int[] columnOffsets = new int[0];
	/** Minimum, preferred and maximum width of each column. */
	protected SizeRequirements[] columnRequirements = new SizeRequirements[0];
	/** The rows to lay out down the table, see calculateTiledLayout. */
	protected final RowIterator rowIterator = new RowIterator();

	/**
	 * True when the table's CSS width is a percentage. The table may then grow, and spare width
	 * goes to the columns.
	 */
	private boolean fillWidth;

	public TableView(Element elem) {
		super(elem, View.Y_AXIS);
	}

	protected StyleSheet getStyleSheet() {
		Document doc = getDocument();
		return doc instanceof HTMLDocument ? ((HTMLDocument) doc).getStyleSheet() : new StyleSheet();
	}

	protected void setPropertiesFromAttributes() {
		StyleSheet sheet = getStyleSheet();
		attr = sheet.getViewAttributes(this);
		painter = sheet.getBoxPainter(attr);
		if (attr != null) {
			setInsets((short) painter.getInset(TOP, this), (short) painter.getInset(LEFT, this),
					(short) painter.getInset(BOTTOM, this), (short) painter.getInset(RIGHT, this));
			Object width = attr.getAttribute(CSS.Attribute.WIDTH);
			fillWidth = width != null && width.toString().trim().endsWith("%");
		}
	}

	@Override
	public void setParent(View parent) {
		super.setParent(parent);
		if (parent != null) {
			setPropertiesFromAttributes();
		}
	}

	@Override
	public AttributeSet getAttributes() {
		if (attr == null) {
			attr = getStyleSheet().getViewAttributes(this);
		}
		return attr;
	}

	/**
	 * Rows, cells and the caption are created by the table; their content by the document.
	 */
	@Override
	public ViewFactory getViewFactory() {
		return this;
	}

	public View create(Element elem) {
		Object name = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
		// HTML.Tag values are shared constants, so comparing by identity is enough.
		if (name == HTML.Tag.TR) {
			return new RowView(elem);
		}
		if (name == HTML.Tag.TD || name == HTML.Tag.TH || name == HTML.Tag.CAPTION) {
			// Cells and captions are blocks, so they get their own insets, background and page
			// handling.
			return new CustomBlockView(elem);
		}
		View parent = getParent();
		// Any other element goes to the parent's factory. Before the table has a parent, this
		// returns null.
		ViewFactory documentFactory = parent == null ? null : parent.getViewFactory();
		return documentFactory == null ? null : documentFactory.create(elem);
	}

	@Override
	public void replace(int offset, int length, View[] views) {
		super.replace(offset, length, views);
		// Rescanned after every change. Only the first caption counts.
		captionIndex = -1;
		for (int i = 0; i < getViewCount(); i++) {
			Object name = getView(i).getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
			if (name == HTML.Tag.CAPTION) {
				captionIndex = i;
				break;
			}
		}
	}

	// columns

	/** The number of columns a cell covers (its colspan, at least 1). */
	protected static int getColumnsSpanned(View cell) {
		Object colspan = cell.getElement().getAttributes().getAttribute(HTML.Attribute.COLSPAN);
		if (colspan != null) {
			try {
				// HTML treats a colspan above 1000 as 1000
				return Math.min(1000, Math.max(1, Integer.parseInt(colspan.toString().trim())));
			} catch (NumberFormatException e) {
				// not a number: one column
			}
		}
		return 1;
	}

	/**
	 * Works out the columns and their width requirements from the cells of all rows.
	 */
	protected void calculateColumnRequirements() {
		// Columns equal the widest row, counting colspans. Shorter rows leave their trailing
		// columns empty.
		int columns = 0;
		for (int r = 0; r < getViewCount(); r++) {
			View row = getView(r);
			if (row instanceof RowView) {
				int count = 0;
				for (int c = 0; c < row.getViewCount(); c++) {
					count += getColumnsSpanned(row.getView(c));
				}
				columns = Math.max(columns, count);
			}
		}
		SizeRequirements[] reqs = new SizeRequirements[columns];
		for (int i = 0; i < columns; i++) {
			reqs[i] = new SizeRequirements(0, 0, 0, 0.5f);
		}
		// single column cells first, then cells over several columns top up what they lack
		for (int pass = 0; pass < 2; pass++) {
			for (int r = 0; r < getViewCount(); r++) {
				View row = getView(r);
				if (!(row instanceof RowView)) {
					continue;
				}
				int col = 0;
				for (int c = 0; c < row.getViewCount(); c++) {
					View cell = row.getView(c);
					int span = getColumnsSpanned(cell);
					if ((span == 1) == (pass == 0)) {
						int min = (int) cell.getMinimumSpan(X_AXIS);
						int pref = (int) cell.getPreferredSpan(X_AXIS);
						if (span == 1) {
							reqs[col].minimum = Math.max(reqs[col].minimum, min);
							reqs[col].preferred = Math.max(reqs[col].preferred, pref);
						} else {
							int haveMin = 0;
							int havePref = 0;
							// Within a row, col + span never exceeds columns, since columns is the
							// largest such sum.
							for (int k = col; k < col + span; k++) {
								haveMin += reqs[k].minimum;
								havePref += reqs[k].preferred;
							}
							for (int k = col; k < col + span; k++) {
								// A cell needing 300 over three columns of 50 each lacks 150, so
								// each column gets 50. Integer division drops the remainder: 100
								// over three gives 33 each.
								reqs[k].minimum += Math.max(0, min - haveMin) / span;
								reqs[k].preferred += Math.max(0, pref - havePref) / span;
							}
						}
					}
					col += span;
				}
			}
		}
		for (SizeRequirements req : reqs) {
			req.preferred = Math.max(req.preferred, req.minimum);
			// An unbounded maximum lets columns stretch when spare width is handed out.
			req.maximum = Integer.MAX_VALUE;
		}
		columnRequirements = reqs;
	}

	/**
	 * Shares the width out among the columns: each gets its preferred width and any room left is
	 * shared in proportion to the preferred widths; when the room is short the columns give up what
	 * they have above their minimum, in proportion, down to their minimum.
	 */
	protected void layoutColumns(int targetSpan) {
		int n = columnRequirements.length;
		long min = 0;
		long pref = 0;
		for (SizeRequirements req : columnRequirements) {
			min += req.minimum;
			pref += req.preferred;
		}
		int[] spans = new int[n];
		if (targetSpan >= pref) {
			// Spare width goes to the columns only for a percentage width. Otherwise the columns
			// keep their preferred widths and the rest stays empty.
			long extra = fillWidth || n == 0 ? targetSpan - pref : 0;
			for (int i = 0; i < n; i++) {
				// With 100 spare and preferred widths 100 and 300, the shares are 25 and 75.
				// Rounding down can lose up to n-1 pixels.
				long share = pref > 0 ? extra * columnRequirements[i].preferred / pref : extra / n;
				spans[i] = (int) (columnRequirements[i].preferred + share);
			}
		} else if (targetSpan > min) {
			// Here pref > min, so there is no division by zero. With minimums 100,100, preferred
			// 200,400 and target 400, keep is 0.5, giving 150 and 250.
			double keep = (double) (targetSpan - min) / (double) (pref - min);
			for (int i = 0; i < n; i++) {
				SizeRequirements req = columnRequirements[i];
				spans[i] = req.minimum + (int) ((req.preferred - req.minimum) * keep);
			}
		} else {
			// Below the total minimum, columns keep their minimum and run past the target width.
			for (int i = 0; i < n; i++) {
				spans[i] = columnRequirements[i].minimum;
			}
		}
		int[] offsets = new int[n];
		int offset = 0;
		for (int i = 0; i < n; i++) {
			offsets[i] = offset;
			offset += spans[i];
		}
		columnSpans = spans;
		columnOffsets = offsets;
	}

	@Override
	protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
		// Column requirements are rebuilt on every width query; rows read them through the table.
		calculateColumnRequirements();
		if (r == null) {
			r = new SizeRequirements();
		}
		long min = 0;
		long pref = 0;
		for (SizeRequirements req : columnRequirements) {
			min += req.minimum;
			pref += req.preferred;
		}
		r.minimum = (int) Math.min(min, Integer.MAX_VALUE);
		r.preferred = (int) Math.min(pref, Integer.MAX_VALUE);
		// A table without a percentage width never grows past its preferred width.
		r.maximum = fillWidth ? Integer.MAX_VALUE : r.preferred;
		r.alignment = 0;
		return r;
	}

	@Override
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		// Columns must be laid out before the rows, whose layout reads columnSpans.
		layoutColumns(targetSpan);
		int width = 0;
		for (int span : columnSpans) {
			width += span;
		}
		for (int i = 0; i < getViewCount(); i++) {
			View child = getView(i);
			offsets[i] = 0;
			// Rows get exactly the column total; the caption gets the full width.
			spans[i] = child instanceof RowView ? width : targetSpan;
		}
	}

	// rows

	@Override
	protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
		if (r == null) {
			r = new SizeRequirements();
		}
		long total = 0;
		for (int i = 0; i < getViewCount(); i++) {
			total += (int) getView(i).getPreferredSpan(axis);
		}
		// The height is fixed at the sum of the rows' preferred heights, so rows are never
		// stretched or shrunk.
		r.minimum = r.preferred = r.maximum = (int) Math.min(total, Integer.MAX_VALUE);
		r.alignment = 0;
		return r;
	}

	@Override
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		// These are the box's own layout arrays, filled in place.
		rowIterator.setLayoutArrays(offsets, spans);
		calculateTiledLayout(rowIterator, targetSpan);
	}

	/**
	 * Stacks the rows at their preferred heights; room left over stays at the bottom.
	 */
	protected void calculateTiledLayout(RowIterator rows, int targetSpan) {
		int offset = 0;
		for (int i = 0; i < getViewCount(); i++) {
			int span = (int) getView(i).getPreferredSpan(Y_AXIS);
			rows.setOffset(i, offset);
			rows.setSpan(i, span);
			// Clamped so a very tall table cannot overflow int.
			offset = (int) Math.min((long) offset + span, Integer.MAX_VALUE);
		}
	}

	@Override
	public void paint(Graphics g, Shape allocation) {
		Rectangle a = allocation.getBounds();
		// Sizes the table to the allocation before painting, so the children are painted at
		// current allocations.
		setSize(a.width, a.height);
		if (painter != null) {
			painter.paint(g, a.x, a.y, a.width, a.height, this);
		}
		for (int i = 0; i < getViewCount(); i++) {
			getView(i).paint(g, getChildAllocation(i, allocation));
		}
	}

	/**
	 * The layout arrays of the rows down the table.
	 */
	protected static class RowIterator {

		private int[] offsets;
		private int[] spans;

		public void setLayoutArrays(int[] offsets, int[] spans) {
			this.offsets = offsets;
			this.spans = spans;
		}

		void setOffset(int row, int offset) {
			offsets[row] = offset;
		}

		void setSpan(int row, int span) {
			spans[row] = span;
		}
	}

	/**
	 * A row: its cells side by side on the table's columns, all as tall as the row.
	 */
	public class RowView extends CustomBoxView {

		public RowView(Element elem) {
			super(elem, View.X_AXIS);
		}

		@Override
		public AttributeSet getAttributes() {
			// Not cached: attributes are resolved on every call.
			return getStyleSheet().getViewAttributes(this);
		}

		@Override
		protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
			if (r == null) {
				r = new SizeRequirements();
			}
			long width = 0;
			for (int span : columnSpans) {
				width += span;
			}
			// Before the first layout across the table columnSpans is empty, so preferred widths
			// stand in.
			if (width == 0) {
				for (SizeRequirements req : columnRequirements) {
					width += req.preferred;
				}
			}
			r.minimum = r.preferred = r.maximum = (int) Math.min(width, Integer.MAX_VALUE);
			r.alignment = 0;
			return r;
		}

		@Override
		protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
			if (r == null) {
				r = new SizeRequirements();
			}
			int min = 0;
			int pref = 0;
			for (int i = 0; i < getViewCount(); i++) {
				View cell = getView(i);
				min = Math.max(min, (int) cell.getMinimumSpan(axis));
				pref = Math.max(pref, (int) cell.getPreferredSpan(axis));
			}
			r.minimum = min;
			// The row is as tall as its tallest cell.
			r.preferred = Math.max(min, pref);
			r.maximum = r.preferred;
			r.alignment = 0;
			return r;
		}

		/** Each cell takes the columns it spans. */
		@Override
		protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
			int col = 0;
			for (int i = 0; i < getViewCount(); i++) {
				int covered = getColumnsSpanned(getView(i));
				int width = 0;
				// Stops at the last laid-out column, so a cell beyond it gets width 0.
				for (int k = col; k < col + covered && k < columnSpans.length; k++) {
					width += columnSpans[k];
				}
				// A cell past the known columns is placed just after the previous cell.
				offsets[i] = col < columnOffsets.length ? columnOffsets[col]
						: (i > 0 ? offsets[i - 1] + spans[i - 1] : 0);
				spans[i] = width;
				col += covered;
			}
		}

		/** Every cell is as tall as the row. */
		@Override
		protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
			for (int i = 0; i < getViewCount(); i++) {
				offsets[i] = 0;
				// Every cell fills the row height, so backgrounds and borders line up across the
				// row.
				spans[i] = targetSpan;
			}
		}
	}
}
