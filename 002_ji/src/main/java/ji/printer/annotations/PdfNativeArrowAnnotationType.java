/*
 * Builds a PDF line annotation that is drawn as an arrow, on top of the line translation in
 * PdfNativeLineAnnotationType. createNativeAnnotation puts a closed arrow head on the end point
 * only. setTransformedRectangle lets the parent set the rectangle, then widens it by the head size
 * and clamps it to the page box. setLinePoints takes the start and end coordinates from the parent
 * and, when a stream is given, appends the two head strokes to it. The head size depends on the
 * overridden getLineWidth, so the padding and the head geometry both use the possibly halved
 * width.
 */
package ji.printer.annotations;

import java.io.IOException;
import java.io.OutputStream;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.jiAnnotationArrowCalculator;
import ji.logging.TraceLogger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;

public class PdfNativeArrowAnnotationType extends PdfNativeLineAnnotationType {

	private final NativeAnnotationHelper nativeAnnotationHelper = new NativeAnnotationHelper();
	private jiAnnotationArrowCalculator  arrowCalculator = new jiAnnotationArrowCalculator();
	
	/**
	 * "Line" is the PDF line annotation subtype; the arrow shape comes from the ending styles and
	 * intent, not from a subtype of its own.
	 */
	public PdfNativeArrowAnnotationType(AnnotationInputFormatHelper annotationInputFormatHelper, TraceLogger logger) {
		super("Line", annotationInputFormatHelper, logger);
	}
	
	public PdfNativeArrowAnnotationType(String subtype, AnnotationInputFormatHelper annotationInputFormatHelper, TraceLogger logger) {
		super(subtype, annotationInputFormatHelper, logger);
	}

	@Override
	protected PDAnnotation createNativeAnnotation(String subtype) {
		PDAnnotationLine line = new PDAnnotationLine();
		// Writes the constructor's subtype over the PDAnnotationLine default.
		line.getCOSObject().setName(COSName.SUBTYPE, subtype);
		// Only the end point gets a head, so the arrow points from the first coordinate pair to
		// the second.
		line.setEndPointEndingStyle("ClosedArrow");
		line.setStartPointEndingStyle("None");
		line.setIntent("LineArrow");
		return line;
	}

	
	@Override
	protected void setTransformedRectangle(PDPage page, jiAnnotationItem currentAnnotation, final float[] ratios,
			OutputStream os) throws IOException {
		// The parent sets nativeAnnotation's rectangle, and this method reads that rectangle back.
		super.setTransformedRectangle(page, currentAnnotation, ratios, os);

		PDRectangle rectangle     = this.nativeAnnotation.getRectangle();
		
		// The full head size is added on every side, in unscaled units.
		int         padding = getUnscaledArrowHeadSize(currentAnnotation);
		
		//we want to widen this a bit by the padding so that the arrow doesn't get cut off
		//width and height are personification for x and y, respectively
		float minWidth  = rectangle.getLowerLeftX()  - padding;
		float minHeight = rectangle.getLowerLeftY()  - padding;
		float maxWidth  = rectangle.getUpperRightX() + padding;
		float maxHeight = rectangle.getUpperRightY() + padding;
		
		//overwrite our bounding box, limited to the page
		minWidth  =  minWidth < 0 ? 0  : minWidth ;
		minHeight =  minHeight< 0 ? 0  : minHeight;
		// For example, with a box 612 wide, a right edge at 600 plus padding 20 gives 620, which
		// is clamped to 612.
		maxWidth  =  maxWidth > page.getBBox().getWidth () ? page.getBBox().getWidth()  : maxWidth ;
		maxHeight =  maxHeight> page.getBBox().getHeight() ? page.getBBox().getHeight() : maxHeight;
		
		rectangle = new PDRectangle();
		rectangle.setLowerLeftX (minWidth);
		rectangle.setLowerLeftY (minHeight);
		rectangle.setUpperRightX(maxWidth);
		rectangle.setUpperRightY(maxHeight);
		// Replaces the annotation's rectangle with the padded, clamped bounds.
		this.nativeAnnotation.setRectangle(rectangle);
		
	}
	
	private int getUnscaledArrowHeadSize(jiAnnotationItem currentAnnotation) {
		// The calculator gets 15 as its last argument for non-FileNet data and 0 for FileNet data;
		// the third and fourth arguments are fixed at false and 0.
		int zoomPadding = this.inputFormatHelper.isFileNet() ? 0 : 15;
		return this.arrowCalculator.getUnscaledArrowHeadSize(currentAnnotation.getArrowHeadSize(), this.getLineWidth(currentAnnotation), false, 0, zoomPadding);
	}

	@Override
	protected COSArray setLinePoints(jiAnnotationItem currentAnnotation, 
									 PDPage page, 
									 final float[] ratios, 
									 OutputStream os) throws IOException {
		
		// Indexes 0 to 3 hold start x, start y, end x and end y as COSFloat; on a null result no
		// head is computed and null is returned.
		COSArray vertices = super.setLinePoints(currentAnnotation, page, ratios, os);
		if(vertices != null) {
			float     startX      = ((COSFloat)vertices.get(0)).floatValue();
			float     startY      = ((COSFloat)vertices.get(1)).floatValue();
			float     endX        = ((COSFloat)vertices.get(2)).floatValue();
			float     endY        = ((COSFloat)vertices.get(3)).floatValue();
			//convert size to pts; the scales and the overall scale will be applied to the additional vertices
			int         height = getUnscaledArrowHeadSize(currentAnnotation);
			// Each head stroke is 25 degrees off the shaft.
			double      angleInRadians = Math.toRadians(25);
			//generate the relative x,y vertices from height/base + angle
			double      arrowSpanX1 = height * Math.sin(angleInRadians);
			// Before rotation, the stroke ends sit at (±height·sin25°, −height·cos25°) from the
			// tip; height 20 gives about (±8.45, −18.13).
			double      arrowSpanY  = -(height * Math.cos(angleInRadians));
			double      deltaY      = endY  -  startY;
			double      deltaX      = endX  -  startX;
			double      slope;
			//the slope is undefined for a vertical line
			if (deltaX == 0) {
				slope = 0;
			} else {
				// A rightward line (deltaY 0, deltaX 10) gives 1/0 = Infinity and a slope of −90°,
				// which turns (8.45, −18.13) into (−18.13, −8.45), behind the tip. A leftward line
				// gives 0/−10 = −0.0, then −Infinity and +90°.
				slope = -Math.atan(1 / (deltaY / deltaX));
			}
			//if our y coordinate is lower in height, we need to add 180 degrees
			double      totalAngle  = endY  <  startY ? slope + Math.toRadians(180) : slope;
			//slope translation
			double      arrowSpanX1Translated = Math.cos(totalAngle) * arrowSpanX1 - Math.sin(totalAngle) * arrowSpanY;
			// Applies the rotation (x cos − y sin, x sin + y cos); the 180° added when endY <
			// startY handles downward lines, since atan returns only −90° to 90°.
			double      arrowSpanY1Translated = Math.sin(totalAngle) * arrowSpanX1 + Math.cos(totalAngle) * arrowSpanY;
			double      arrowSpanX2Translated = Math.cos(totalAngle) * -arrowSpanX1- Math.sin(totalAngle) * arrowSpanY;
			// The second stroke end is the mirror image (−arrowSpanX1), rotated the same way.
			double      arrowSpanY2Translated = Math.sin(totalAngle) * -arrowSpanX1+ Math.cos(totalAngle) * arrowSpanY;
			//apply scale factor to add to our end points to get the final coordinates
			double      arrowCoordinate1X    = endX  +  arrowSpanX1Translated * ratios[0];
			// Only the offsets are multiplied by the x and y ratios; the tip is used as the parent
			// returned it.
			double      arrowCoordinate1Y    = endY  +  arrowSpanY1Translated * ratios[1];
			double      arrowCoordinate2X    = endX  +  arrowSpanX2Translated * ratios[0];
			double      arrowCoordinate2Y    = endY  +  arrowSpanY2Translated * ratios[1];
			// Without a stream nothing is drawn. Otherwise it appends a path that moves to the
			// second stroke end and draws lines to the tip and to the first stroke end, with no
			// paint operator of its own.
			if(os != null) {
				//draw a line for the arrow
				os.write((arrowCoordinate2X+" "+arrowCoordinate2Y+" m "+endX+" "+endY+" l "+arrowCoordinate1X+" "+arrowCoordinate1Y+" l ").getBytes());
			}
		}
		return vertices;
	}
	
	@Override
	protected int getLineWidth(jiAnnotationItem currentAnnotation) {
		int lineWidth = super.getLineWidth(currentAnnotation);
		// FileNet data that is not CE gets half the parent's width, and the head size is based on
		// this width too.
		return this.nativeAnnotationHelper.descaleLineWidth(lineWidth, this.inputFormatHelper.isFileNet() && !this.inputFormatHelper.isCE());
	}

}
