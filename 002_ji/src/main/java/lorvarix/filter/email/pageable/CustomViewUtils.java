package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;

import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class CustomViewUtils {
	
	/**
	 * Walks up to the topmost view and returns that view's factory.
	 */
	public static ViewFactory getRootViewFactory(View view) {
		View parentView ;
		
		parentView = view;
		while(parentView.getParent() != null) {
			parentView = parentView.getParent();
		}
		
		return parentView.getViewFactory();
	}

	/**
	 * Overloaded version of spillsOverPage(int yOffset, int totalOffset, int offset, int span, PageFormat pageFormat)
	 * that takes the page format from the view's factory or the root view factory.
	 * 
	 * @param yOffset the y location of the current view
	 * @param totalOffset the accumulated offset added for page breaks
	 * @param offset : offset of the current view 
	 * @param span : span of the current view 
	 * @param view : view whose factory provides the page format
	 * @return extra span by which the view overflows its page
	 */
	public static int spillsOverPage(int yOffset, int totalOffset, int offset, int span, View view) {
		PageFormat pageFormat = null;
		
		if(view.getViewFactory() instanceof ScaledPageFormatProvider) { 
			pageFormat = ((ScaledPageFormatProvider)view.getViewFactory()).getScaledPageFormat();
		} else {
			// Falls back to the root factory, which must supply a scaled page format or the cast
			// throws.
			pageFormat = ((ScaledPageFormatProvider)CustomViewUtils.getRootViewFactory(view)).getScaledPageFormat();
		}

		return CustomViewUtils.spillsOverPage(yOffset, totalOffset, offset, span, pageFormat);
	}
	
	/**
	 * Older version of spillsOverPage(int yOff, int totOff, int off, int span, PageFormat pageFormat)
	 * 
	 * @param yOffset  see spillsOverPage(int yOffset, int totalOffset, int offset, int span, View view)
	 * @param totalOffset see spillsOverPage(int yOffset, int totalOffset, int offset, int span, View view)
	 * @param offset : see spillsOverPage(int yOffset, int totalOffset, int offset, int span, View view)
	 * @param span : see spillsOverPage(int yOffset, int totalOffset, int offset, int span, View view)
	 * @param pageFormat : format of the printed page
	 * @return extra span by which the view overflows its page
	 */
	public static int spillsOverPageOld(int yOffset, int totalOffset, int offset, int span, PageFormat pageFormat) {
		 	// Get the page number for this span (1 based)
			int pageNumber = 1;
	        double imageableHeight = pageFormat.getImageableHeight();
	        double pageHeight = pageFormat.getHeight();
            // The first page has no margin offset; every later page adds one full top-plus-bottom
            // margin.
            int currentPageOffset = (int) (pageHeight - imageableHeight) * (pageNumber - 1);
			int y1 = ((yOffset + totalOffset + offset));

			// Find the page that encapsulates this row, begining to end
			while(((pageNumber * imageableHeight) + currentPageOffset) <= y1) {
				pageNumber++;
				currentPageOffset = (int) (pageHeight - imageableHeight) * (pageNumber - 1);
			}

			// Compute required offset
			int splitStart = (int) (imageableHeight * (pageNumber));
			int pageBreak = totalOffset + yOffset + offset;
			if(((totalOffset + yOffset + offset) + span) > splitStart + currentPageOffset) {

				// Split the span, from beginning to end, this is the extra height
				int retVal = (int) (pageHeight * pageNumber);
                return retVal - pageBreak;
			}
		return 0;
	}

	/*
	 * @param yOff: y location of the current view
	 * @param totOff: accumulated offset added for page breaks
	 * @param off : offset of the current view
	 * @param span: span of the current view
	 * @return extra span by which the view overflows its page
	 */
	public static int spillsOverPage(int yOff, int totOff, int off, int span, PageFormat pageFormat) {

		int yOffset = 0,spanVal = 0;
		int pageNumber = 1;
        double imageableHeight = pageFormat.getImageableHeight();
        double pageHeight = pageFormat.getHeight();
        double pageOffset = pageHeight - imageableHeight;
        int extraHeightOffset = 0;

        //y1 is Y-Start value: y location of the current row from the page
        int y1 = ((yOff + totOff + off));

		// Compute required offset
        while(y1 > (pageHeight * (pageNumber))) {
			extraHeightOffset = (int)pageOffset * pageNumber;
            pageNumber++;
		}

		
		yOffset = (int) (imageableHeight * (pageNumber)) + extraHeightOffset;
		yOffset += (int)pageOffset;
		
		spanVal = totOff + yOff + off + span;
		
		//Start falls between the imageable height and the page height
		if((pageNumber > 1) && ( y1 > yOffset -(int)pageOffset) && (y1 < yOffset ) ) {
			return (int)(pageHeight * pageNumber ) - (y1);
		}
		// Here span is checked against the imageable bottom of the page. For example, with a page
		// height of 800, an imageable height of 700, y1=650 and span=100, the end of 750 is past
		// 700, so the method returns 800-650=150.
		if(spanVal  > (imageableHeight * pageNumber) + extraHeightOffset) {
			// Changes offset by extra page height so that text is entirely on the next page
			return (int)(pageHeight * pageNumber ) - (y1);
		}
		
		return 0;
	}

	public static PageFormat getPageFormat(View view) {
		if(getRootViewFactory(view) instanceof ScaledPageFormatProvider) {
			return ((ScaledPageFormatProvider)getRootViewFactory(view)).getScaledPageFormat();
			} else {
				return null;
			}
	}

}
