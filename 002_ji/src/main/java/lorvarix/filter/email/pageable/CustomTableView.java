package lorvarix.filter.email.pageable;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.lang.reflect.Field;

import javax.swing.SizeRequirements;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

import valritor.logging.jiLogManager;

/*
	Table view whose rows and cells are split across printed pages, using the PageSplittable interface
*/
public class CustomTableView extends TableView implements PageSplittable, BlockLevelElement {
	
	private int yOffset;
	private int totalOffset; 
	private int extraSpan;
	
	protected View headerRow = null;
	protected int headerSpan = 0;
	
	private boolean pageBreakBefore;
	private boolean pageBreakAfter;
	/**
	 * Looked up once per class load; if the lookup fails the field stays null and the failure is
	 * only logged.
	 */
	private static Class boxViewClass;
	private static Field fieldMajorAxis;	
	static{
		boxViewClass = BoxView.class;
		try {
			fieldMajorAxis = boxViewClass.getDeclaredField("majorAxis");
			fieldMajorAxis.setAccessible(true);
		} catch (Throwable t) {
			jiLogManager.handleException("", t);
		}
	}

	public CustomTableView(Element e) {
		super(e);
	}
	
	public int getTotalOffset() {
		return totalOffset;
	}
	
	public int getExtraSpan() {
		return extraSpan;
	}
	
	public void setTotalOffset(int totalOffset){
		this.totalOffset = totalOffset;
	}
	
	public void setYOffset(int offset) {
		yOffset = offset;
	}

	public int getYOffset() {
		return yOffset;
	}
	
	/**
	 * Returns the index of the child's row inside the table element by matching its parent among
	 * the grandparent's children. If the row is not found the result equals the grandparent's
	 * element count rather than -1.
	 */
	public static int getRowIndex(Element child)
	{
		Element parent = child.getParentElement();
		Element gParent = parent.getParentElement();

		int iRow = 0;
        for(iRow=0;iRow<gParent.getElementCount() && !gParent.getElement(iRow).equals(parent);iRow++){
        	
        }
 
		return iRow;
	}
	/**
	 * Returns the position of the child among its siblings. If it is not found the result is the
	 * parent's element count, not -1.
	 */
	public static int getColumnIndex(Element child)
	{
		Element parent = child.getParentElement();
 
		int iColumn = 0;
        for(iColumn=0;iColumn<parent.getElementCount() && !parent.getElement(iColumn).equals(child);iColumn++){
        	
        }
 
		return iColumn;
	}

	private ViewFactory getRootViewFactory() {
		return CustomViewUtils.getRootViewFactory(this);
	}
	
	/**
	 * Lays rows out one after another, then pushes rows down so that none straddles a page break.
	 * totalOffset is rebuilt from zero on every pass, and the previous total is kept so
	 * preferenceChanged fires only when the shift actually moved.
	 */
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		rowIterator.setLayoutArrays(offsets, spans);
       	calculateTiledLayout(rowIterator,targetSpan);
    	int n = getViewCount();
		int offset = 0;
		
		int totOff = getTotalOffset();
		setTotalOffset(0);
		
		int prevXTraSpn = extraSpan;
		// This cast assumes the root view factory supplies a scaled page format; any other factory
		// throws ClassCastException here.
		PageFormat format = ((ScaledPageFormatProvider)getRootViewFactory()).getScaledPageFormat();
		extraSpan = 0;
		
		View lastTableRow = null;
		for (int i = 0; i < n; i++) {
			View v = getView(i);
			//set defaulted header row values
			if(v instanceof CustomRowView){
				((CustomRowView)v).paintHeaderRow = false;
								
				// The header row is recorded on every layout pass. With several header rows, the
				// last one seen wins.
				if(((CustomRowView)v).isHeaderRow()){
					
					headerRow = (CustomRowView)v;
					headerSpan = spans[i];
					
				}
			}
			
			if(v instanceof PageSplittable) {
				((PageSplittable)v).layoutChanged(View.Y_AXIS);
			}

			// A positive result is the extra height needed to push this row onto the next page;
			// zero means the row fits where it is.
			int test = CustomViewUtils.spillsOverPage(getYOffset(), getTotalOffset(), offsets[i], spans[i], format);
			int headerSplit = 0;
			//If current row is a header row and not the last row
			if(v == headerRow && i<(n-1)){
				//get next row's spanning info
				headerSplit = CustomViewUtils.spillsOverPage(getYOffset(), getTotalOffset(), offsets[i+1], spans[i+1], format);
				//if the next row spills over the page
				if(headerSplit >0){
					
					//use total split of the first data row extending passed the current header row
					setTotalOffset(headerSplit+getTotalOffset());
					
					// Both the push of the following row and the header's own span go into
					// extraSpan. The header is repeated above that row, so the table must grow by
					// both. For example, a split of 40 with a header span of 25 makes the table 65
					// taller.
					extraSpan += headerSplit;
					
					
					//split header row
					setTotalOffset(spans[i]+getTotalOffset());
					
					extraSpan += spans[i];
					
					offsets[i]+=getTotalOffset();

					// The row is marked as needing a new height so the box lays out again with the
					// shifted offsets.
					preferenceChanged(v, false, true);
				}else if(spans[i] > format.getImageableHeight()){
					//if table row overflows page
					//just add it to the total offsets for now
					offsets[i]+=getTotalOffset();

					// A row taller than a whole page cannot be moved clear of a break. It is only
					// shifted by the breaks so far, and layout is invalidated only if that shift
					// changed.
					if(getTotalOffset()!=totOff) {
						preferenceChanged(v, false, true);
					}
				}
			}else if (spans[i] > format.getImageableHeight()) {
				//if table row overflows page
				//just add it to the total offsets for now
				offsets[i]+=getTotalOffset();

				if(getTotalOffset()!=totOff) {
					preferenceChanged(v, false, true);
				}
			}
			
			// A spilling row keeps its raw offset and is only flagged, so paint can split the
			// table background at this row.
			if(test > 0) {
				
				if(v instanceof CustomRowView){
					((CustomRowView)v).breakRow = true;
				}
				
				
				if(this.totalOffset != totOff) {
					preferenceChanged(v, false, true);
				}
			} else {
				offsets[i] += this.totalOffset;
				if(this.totalOffset != totOff) {
					preferenceChanged(v, false, true);
				}
			}
		
			if(v instanceof PageSplittable){
				PageSplittable ps = (PageSplittable)v;	
				// For PageSplittable rows the offset is rebuilt from the running sum of spans plus
				// the page shift. This replaces any adjustment made above, and the row receives
				// its absolute position on the page sequence.
				offsets[i] = this.totalOffset + offset;
				ps.setYOffset(getYOffset() + offsets[i]);
			}
			offset += spans[i];
		}
		// The table's own size request changes only when the extra span differs from the last
		// pass, which keeps repeated layouts from looping on preferenceChanged.
		if(extraSpan != prevXTraSpn) {
			preferenceChanged(this, false, true);
		}
	}
	
	
	protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
		// Page-break padding counts toward all three requirements, so a parent cannot squeeze the
		// table back to its unsplit height.
		if(extraSpan > 0) {
			SizeRequirements req = super.calculateMajorAxisRequirements(axis, r);
			req.minimum += extraSpan;
			req.preferred += extraSpan;
			req.maximum += extraSpan;
			return req;
		} else {
			return super.calculateMajorAxisRequirements(axis, r);
		}
	}
	
	/**
	 * Creates the page splitting views for TH, TD and TR elements.
	 */
	public View create(Element e) {
		Object o = e.getAttributes().getAttribute(StyleConstants.NameAttribute);
        if (o instanceof HTML.Tag) {
        	HTML.Tag kind = (HTML.Tag) o;
	         if (kind == HTML.Tag.TH) {
	        	 return(new HeaderCellView(e));
	         } else if(kind == HTML.Tag.TD){
	        	 return(new CustomCellView(e));
	        }else if(kind == HTML.Tag.TR){	        	
	        	 return(new CustomRowView(e));
	         }
        }
        return super.create(e);
		
	}
	
	/**
	 * The background is painted in bands that end at each row flagged breakRow, so the box does
	 * not run across the gap between pages. The rows themselves are painted afterwards over the
	 * background.
	 */
	public void paint(Graphics g, Shape allocation){
		Rectangle alloc = allocation.getBounds();
		setSize(alloc.width, alloc.height);

		// Get the real allocation inside the caption, if there is one.
		if (captionIndex != -1) {
			short ct = (short) painter.getInset(TOP, this);
			short cb = (short) painter.getInset(BOTTOM, this);
			if (ct != getTopInset()) {
				int adjust = getTopInset() - ct;
				alloc.y += adjust;
				alloc.height -= adjust;
			} else {
				alloc.height -= getBottomInset() - cb;
			}
		}

		int n = getViewCount();
		int currentRow=0;
		//minY offset for first page
		int minYOffset = alloc.y;
		
		
		// go through all rows to see if their is a break, check to see if its a header break also
		for (int i = 0; i < n; i++) {
			View v = getView(i);
			if(v instanceof CustomRowView){
				CustomRowView firstCustomRow = null;
				
				CustomRowView row = (CustomRowView)v;
				Shape rowAlloc = getChildAllocation(i, allocation);
				
				CustomRowView secondCustomRow = null;
				if(i<n-1) {
					// This cast assumes every child is a CustomRowView; any other child view
					// throws ClassCastException here.
					secondCustomRow = (CustomRowView)getView(i+1);
				}
				
				//if firstRow
				if(i==0){
					
					//if first row break
					if(row.breakRow && secondCustomRow != null){
						
						Shape secondRowAlloc = getChildAllocation(i+1, allocation);
						//paint first row on top of the row before
						painter.paint(g, alloc.x, rowAlloc.getBounds().y, 
								alloc.width, rowAlloc.getBounds().y + rowAlloc.getBounds().height - alloc.y, 
								this);

						//set next y as minY for next finding a spill break
						minYOffset = secondRowAlloc.getBounds().y;
					}else{
						firstCustomRow = row;
					}					
				}
				
				// if secondRow exist && is break then paint first row
				if(secondCustomRow != null && secondCustomRow.breakRow){
					
					if(firstCustomRow != null){
						//paint first row
						painter.paint(g, alloc.x, alloc.y, 
								alloc.width, rowAlloc.getBounds().y + rowAlloc.getBounds().height - alloc.y, 
								this);
						
						
					}else{
						//paint from last to current
						painter.paint(g, alloc.x, minYOffset, 
								alloc.width, rowAlloc.getBounds().y + rowAlloc.getBounds().height - minYOffset, 
								this);
						
						
					}
					//set next y as minY for next finding a spill break
					minYOffset = getChildAllocation(i+1, allocation).getBounds().y;
				}else{
					//do nothing for virtual pagebreak
					int rowEnd = rowAlloc.getBounds().y + rowAlloc.getBounds().height;

				}
				
				
			}
		}
		
		// If any break moved minYOffset, only the band after the last break remains to be painted.
		// Otherwise no break happened and the whole allocation is painted once.
		if(minYOffset-alloc.y != 0){
			//paint last section
		alloc.height += alloc.y - minYOffset;
		alloc.y = minYOffset;
		painter.paint(g, alloc.x, alloc.y, alloc.width,
					 alloc.height, this);
		}else if (minYOffset == alloc.y){

			
			//if all rows fit on page
			painter.paint(g, alloc.x, alloc.y, alloc.width,
						 alloc.height, this);
		}
		

		for (int i = 0; i < n; i++) {
			
			View v = getView(i);
			v.paint(g, getChildAllocation(i, allocation));	

		}
	}
	
	public void layoutChanged(int axis) {
		super.layoutChanged(axis);
	}
	
	public boolean pageBreakAfter() {
		return false;
	}

	public boolean pageBreakBefore() {
		return false;
	}
	
	private int getMajorAxis(){
		return getAxis();
	}

	public int getSuperInt(Field f) {
		return ((Integer)PageableEmailUtils.getReflectedVariable(this, f)).intValue();
	}

	
	protected class CustomRowView extends RowView implements PageSplittable, BlockLevelElement {
		
		protected boolean paintHeaderRow = false;
		protected boolean headerRow = false;
		
		protected boolean breakRow = false;
		
		/**
		 * Marks this row as a header row
		 * @param isHeaderRow
		 */
		public void setHeaderRow(boolean isHeaderRow){
			this.headerRow = isHeaderRow;			
		}
		
		public boolean isHeaderRow(){
			return this.headerRow;
		}
		
		
		int yOffset;
		
		public CustomRowView(Element elem) {
			super(elem);
		}

		/**
		 * A data row that has to show a repeated header is drawn shifted down by headerSpan, and
		 * the header row is then painted in the freed strip at the top.
		 */
		public void paint(Graphics g, Shape alloc) {
			
			if(paintHeaderRow && !headerRow){
				//if the header row runs passed the first row
								
				CustomTableView tv = ((CustomTableView)getParent());
				int headerSpan = (tv).headerSpan;
				
				//shift data row down by height of the header row
				Rectangle rAlloc = alloc.getBounds();
				rAlloc.y = rAlloc.y+ headerSpan;
				rAlloc.height = rAlloc.height - headerSpan;

				//paint row in the new location
				super.paint(g, rAlloc);
				
				
				//paint header
				rAlloc = alloc.getBounds();

				//set new height to span of original header row
				rAlloc.height = headerSpan;	
				
				((CustomTableView) getParent()).headerRow.paint(g, rAlloc);

				
			}else{
				super.paint(g, alloc);
			}
		}

		public Shape modelToView(int pos, Shape a, Position.Bias b)
		throws BadLocationException {
			Rectangle bounds = super.modelToView(pos, a, b).getBounds();
			
			// Model/view mapping is shifted by the same headerSpan as paint, so caret and hit
			// positions line up with the rows that were moved down.
			if(paintHeaderRow){
				bounds.y += headerSpan;
			}
			
			return bounds;
		}
		
		public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
			if(paintHeaderRow){
				
				y = y - headerSpan;
			}
			return super.viewToModel(x, y, a, bias);
		}
		
		public void setYOffset(int offset) {
			yOffset = offset;
		}

		public int getYOffset() {
			return yOffset;
		}
		
		public void layoutChanged(int axis){
			
			super.layoutChanged(axis);
			
		}
		
		protected PageFormat getPageFormat() {
			if(CustomTableView.this.getRootViewFactory() instanceof ScaledPageFormatProvider) {
				return ((ScaledPageFormatProvider)CustomTableView.this.getRootViewFactory()).getScaledPageFormat();
			} else {
				return null;
			}
		}
		
		/**
		 * Layout for major axis.
		 * Updates two arrays - the offsets (starts) and spans(spuses)
		 * for major axis.
		 */
		protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
			// Cells start from the table's column widths. They are shrunk only when those widths
			// exceed the target; extra space is never spread out.
			long target = targetSpan;

			// Determine preferred spans for all the cells.
			long total = 0;
			int n = getViewCount();
			for(int i = 0; i < n; i++) {
				View v = this.getView(i);
				spans[i] = columnSpans[i];
				total += spans[i];
			}
			// Distribute any delta between the targetSpan and the sum of
			// the preferred spans.
			long delta = target - total;
			int[] deltas = null;
			float work = 0.0f;
			if (delta < 0) {
				long totalPlay = 0;
				deltas = new int[n];
				for (int i = 0; i < n; i++) {
					View v = this.getView(i);
					int play = 0;
					if (v instanceof CustomCellView) {
						if (delta < 0) {
							play = (int)((CustomCellView)v).getMinimumSpan(axis, targetSpan/n);
							deltas[i] = spans[i] - play;
						} else {
							play = (int)v.getMaximumSpan(axis);
							deltas[i] = play - spans[i];
						}
						totalPlay += play;
					}
				}
				    // work is the fraction of each cell's shrinkable amount to remove, clamped to
				    // [-1, 1]. For example, a delta of -30 against 120 of play gives -0.25. If
				    // totalPlay equals total the divisor is zero, and the float division gives
				    // infinity, which the clamp then limits.
				    work = (float)delta / (float)Math.abs(totalPlay - total);
				work = Math.max(Math.min(work, 1.0f), -1.0f);
			}
			int offset = 0;
			for (int i = 0; i < n; i++) {
				offsets[i] = offset;
				if (delta < 0) {
					float adr = work * deltas[i];
					spans[i] += Math.round(adr);
				}
				// The running offset saturates at Integer.MAX_VALUE instead of wrapping round to
				// negative.
				offset = (int) Math.min((long) offset + spans[i], Integer.MAX_VALUE);
			}
		}
	    
		protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
			
			super.layoutMinorAxis(targetSpan, axis, offsets, spans);
			

			int n = getViewCount();
			totalOffset = 0;
			
			
			PageFormat pageFormat = getPageFormat();

			int pageNumber;
            // Page numbers are 1-based and derived from the row's absolute y. For example, y=1500
            // with an imageable height of 700 gives page 3.
            pageNumber = (int) (((double) getYOffset()) / pageFormat.getImageableHeight() + 1);
            int nextPageOffset = (int) (pageFormat.getHeight() - pageFormat.getImageableHeight());
            int currentPageOffset = (int) (pageFormat.getHeight() - pageFormat.getImageableHeight()) * (pageNumber - 1);
            
            int newYOffset = 0;
            
            for (int i = 0; i < n; i++) {
            	
				pageNumber = (int)(((double)getYOffset()) / pageFormat.getImageableHeight() + 1);
				currentPageOffset = (int) (pageFormat.getHeight() - pageFormat.getImageableHeight()) * (pageNumber - 1);
		           
				View v = getView(i);
			
				if(v instanceof PageSplittable){
					((PageSplittable)v).layoutChanged(Y_AXIS);
				}
				
				int spanStart = totalOffset + getYOffset() + newYOffset;
				

				if(v instanceof PageSplittable){
					PageSplittable ps = (PageSplittable)v;	
			
					offsets[i] = totalOffset +  newYOffset;
					
					ps.setYOffset(getYOffset() + offsets[i]);
				} else {
					int rowStart = totalOffset + getYOffset() + newYOffset;
					int rowEnd = rowStart + spans[i];
					// The end of the current page is its imageable bottom plus the margins of
					// every page so far. A cell that crosses it is pushed by the remaining
					// distance.
					int pageEnd = (pageNumber * (int)pageFormat.getImageableHeight()) + (nextPageOffset * (pageNumber));

					if(rowEnd > pageEnd) {
						totalOffset = (totalOffset + (pageEnd - rowStart));
					}
					
					offsets[i] = totalOffset +  newYOffset;
				}				
			
			}
		}
		
		public boolean pageBreakAfter() {
			return false;
		}

		public boolean pageBreakBefore() {
			return false;
		}
		
	}
	
	protected class HeaderCellView extends CustomCellView{

		public HeaderCellView(Element elem) {
			super(elem);

		}
		/**
		 * Marks the parent CustomRowView as a header row
		 */
		public void setParent(View parent){
			
			super.setParent(parent);
			
			if(parent instanceof CustomRowView){
				((CustomRowView)(getParent())).setHeaderRow(true);
			}
			
		}
	}

	protected class CustomCellView extends CustomBlockView implements PageSplittable {

		public CustomCellView(Element elem) {
			super(elem);
		}
		
		/**
		 * Calculate the requirements for the minor axis for this view.
		 * On the X_AXIS the alignment is taken from the CSS text-align
		 * attribute of the cell.
		 *
		 * @param axis the axis to get the information for
		 */
		
		protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
			SizeRequirements req = super.calculateMinorAxisRequirements(axis, r);

			if (axis == X_AXIS) {
				Object halign = getElement().getAttributes().getAttribute(CSS.Attribute.TEXT_ALIGN);
				if (halign != null) {
					String align = halign.toString();
					if (align.equals("center")) {
						req.alignment = 0.5f;
					} else if (align.equals("right")) {
						req.alignment = 1.0f;
					} else {
						req.alignment = 0f;
					}
				} else {
					req.alignment = 0f;
				}
			}
			return req;
		}

		public void layoutChanged(int axis){
			super.layoutChanged(axis);
		}
		/**
		 * Reads the view attributes, box painter, insets, width and height of this cell
		 */
		protected void setPropertiesFromAttributes(){
				javax.swing.text.html.StyleSheet sheet = getStyleSheet();
				attr = sheet.getViewAttributes(this);
			
				Element elem = getElement();
				painter = sheet.getBoxPainter(attr);
				if (attr != null){
				    setInsets((short) painter.getInset(TOP, this),
				    (short) painter.getInset(LEFT, this),
				    (short) painter.getInset(BOTTOM, this),
				    (short) painter.getInset(RIGHT, this));
				}
                cssWidth = attr.getAttribute(CSS.Attribute.WIDTH);
                cssHeight = attr.getAttribute(CSS.Attribute.HEIGHT);
		}
		
		/**
		 * Layout for major axis.
		 * Updates two arrays - the offsets (starts) and spans(spuses)
		 * for major axis.
		 */
		protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
			
			super.layoutMajorAxis(targetSpan, axis, offsets, spans);

			int totalSpan = 0;
			int n = spans.length;
			for (int i = 0; i < n; i++) {
			    totalSpan += spans[i];
			}
			int adjust = 0;
			// Leftover height is split by valign, and the cell's own valign wins over the row's.
			// With no valign, or "middle", content is centred; "bottom" moves it to the end; any
			// other value leaves it at the top.
			if (totalSpan < targetSpan) {

			    // not filling all of the height, adjustment needed
			    String valign = (String) getElement().getAttributes().getAttribute(HTML.Attribute.VALIGN);
				if (valign == null) {
					valign = (String) getElement().getParentElement().getAttributes().getAttribute(HTML.Attribute.VALIGN);
				}
			    if ((valign == null) || valign.equals("middle")) {
				adjust = (targetSpan - totalSpan) / 2;
			    } else if (valign.equals("bottom")) {
				adjust = targetSpan - totalSpan;
			    }
			}
			if (adjust != 0) {
			    for (int i = 0; i < n; i++) {
				offsets[i] += adjust;
			    }
			}
			
		}
	    
		protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
			
			super.layoutMinorAxis(targetSpan, axis, offsets, spans);
			
			
			PageFormat pageFormat = ((ScaledPageFormatProvider)CustomTableView.this.getRootViewFactory()).getScaledPageFormat();
			int pageWidth = (int) pageFormat.getImageableWidth();

			
			for(int i=0;i<spans.length;i++) {
				
				// A child wider than the printable width is clamped to the cell's own width, so
				// content cannot run past the page edge.
				if(spans[i] > pageWidth) {

					spans[i] = targetSpan;
				}
			}
		}
		
		/**
		 * Calculate the requirements for the major axis.  This
		 * is called by the layout functionality to determine
		 * the requirements for layout.
		 *
		 * @param axis the axis being studied. This will be either
		 *   View.X_AXIS or View.Y_AXIS.
		 * @param r the <code>SizeRequirements</code> object to use (this
		 *  may be <code>null</code>)
		 * @return the <code>SizeRequirements</code> object
		 */
		protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
			SizeRequirements req = super.calculateMajorAxisRequirements(axis, r);
			// An unbounded maximum lets the row stretch a cell vertically to fill the row height
			// or page-break padding.
			req.maximum = Integer.MAX_VALUE;
			return req;
		}
		
		/**
		 * Fixed cells, those with a resize weight of 0, cannot shrink below their preferred span.
		 * On the cross axis a flexible cell may shrink to targetSpan; along the major axis it may
		 * shrink to 0.
		 */
		public float getMinimumSpan(int axis, int targetSpan) {
			if (this.getResizeWeight(axis) == 0) {
				return this.getPreferredSpan(axis);
			} else {
				if (axis != CustomTableView.this.getMajorAxis()) {
					return Math.min(this.getPreferredSpan(axis), targetSpan);
				} else {
					return 0f;
				}
			}
		}
	}
}
