package ji.printer.annotations;

import ji.annotate.api.jiAnnotationItem;
import ji.logging.TraceLogger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * This class is the factory for translating an annotation to a native PDF annotation.  If the
 * annotation cannot be mapped to a subtype of the PDAnnotation object that is provided by
 * Apache PDFBox, it will return null.
 */
public class PdfNativeAnnotationTypeFactory {

	/**
	 * This will determine the specific implementation of the PDAnnotation object we're returning.
	 * If there is no such type for the current annotation, we'll return null.
	 * @param currentAnnotation						the current annotation item
	 * @param ratios								the array of ratios used for scaling
	 * @param page									the PDPage that we will overwrite the annotations to
	 * @param pdf									the PDDocument object
	 * @param annotationInputFormatHelper			whether or not we're wrapping FileNet data
	 * @param annotationFontFinderHelper			the object that will collaborate with the cache to get the right fonts
	 * @param logger								the object for tracing down bugs
	 * @return										a PDAnnotation subtype which implements the annotation or null if not applicable
	 */
	public static PDAnnotationSet translateAnnotation(jiAnnotationItem currentAnnotation, 
			final float[] ratios, 
			final PDPage page,
			final PDDocument pdf,
			final AnnotationInputFormatHelper annotationInputFormatHelper,
			final AnnotationFontFinderHelper annotationFontFinderHelper,
			final TraceLogger logger) throws Exception {
		// Unlisted types, including 9 and any unknown value, map to no native annotation and
		// return null.
		switch (currentAnnotation.getType()) {
			case jiAnnotationItem.RECTANGLE :
				return (new PdfNativeSquareAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			case jiAnnotationItem.OVAL :
				return (new PdfNativeCircleAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			case jiAnnotationItem.POLYGON :
				return (new PdfNativePolyAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			case jiAnnotationItem.LINE :
				return (new PdfNativeLineAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			case jiAnnotationItem.ARROW :
				return (new PdfNativeArrowAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			case jiAnnotationItem.OPEN_POLYGON:
				return (new PdfNativeOpenPolyAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			// Types 7 and 18 share the text translation.
			case jiAnnotationItem.TEXT   : //fall through
			case jiAnnotationItem.SOLID_TEXT :
				return (new PdfNativeTextAnnotationType(annotationInputFormatHelper, annotationFontFinderHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			case jiAnnotationItem.NOTE    :
				return( new PdfNativeNoteAnnotationType(annotationInputFormatHelper, annotationFontFinderHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			// Several types reuse the same native shape: 10 is an open polygon, 11 and 13 are
			// squares, 12 and 14 are polygons.
			case jiAnnotationItem.FREEHAND:
				return (new PdfNativeOpenPolyAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			case jiAnnotationItem.REDACT:
				return (new PdfNativeSquareAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			case jiAnnotationItem.REDACTPOLY:
				return (new PdfNativePolyAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			case jiAnnotationItem.HIGHLIGHT:
				return (new PdfNativeSquareAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
			case jiAnnotationItem.HIGHLIGHTPOLY:
				return (new PdfNativePolyAnnotationType(annotationInputFormatHelper, logger))
						.translateAnnotationToNative(currentAnnotation, ratios, page, pdf);
		}
		return null;
	}

	/**
	 * Given an annotation item, this creates the PdfNativeImageStamp used for embedding it.
	 * 
	 * @param currentAnnotation					the current annotation item
	 * @param ratios							the ratio arrays to determine the scaling amount
	 * @param contentStream						the PDContentStream object that will append the image stamp to
	 * @param doc								the PDDocument object
	 * @param page								the PDPage object that will be overwritten
	 * @param annotationInputFormatHelper		whether or not we're wrapping FileNet data
	 * @param imageStampStreamGetter			a mapping function responsible for resolving the image stamp URL and getting a stream
	 * @param parentId							the parent id
	 * @return									a PdfNativeImageStamp instance
	 */
	public static PdfNativeImageStamp getImageStamp(jiAnnotationItem currentAnnotation, 
											 final float[] ratios, 
											 final PDPageContentStream contentStream,
											 final PDDocument doc,
											 final PDPage page,
											 final AnnotationInputFormatHelper annotationInputFormatHelper,
											 final ImageStampUrlResolver imageStampStreamGetter,
											 final String parentId) {
		// Only builds the stamp; nothing is drawn until embedImage is called.
		return new PdfNativeImageStamp(currentAnnotation, 
									   ratios, 
									   contentStream, 
									   doc, 
									   page, 
									   annotationInputFormatHelper, 
									   imageStampStreamGetter,
									   parentId);
	}
}
