package ji.annotate.api;

import java.awt.Color;
import java.awt.Rectangle;

import ji.annotate.jiAnnotationParseHelper;
import ji.awt.jiPolygon;

/**
 * Factory interface for generating new annotations.
 *
 *
 */
public interface jiAnnotationFactory {
    /**
     * Create empty annotations object (based on load type).  Any centroid stamp color
     * should be passed via annotationSpec.
     * @param annotationSpec the annotations specification with the annotations separated by a delimiter.
     * @return a jiAnnotations object for manipulating annotations on the client.
     */
    jiAnnotations createAnnotations(String annotationSpec);

    /**
     * Create a generic annotation of the given type from the given parse helper.
     *
     * @param  type       the annotation type string.
     * @param  color      the annotation color.
     * @param  lineWidth  the annotation line width.
     * @param  parseHelper object containing the parse information
     * @return the annotation item.
     */
    jiAnnotationItem createAnnotation(String type, Color color, int lineWidth,
                               jiAnnotationParseHelper parseHelper);
    /**
     * Create a new note annotation with the parameters specified.
     * @param color the color of the note.
     * @param parseHelper object containing the parse information
     * @param bounds the rectangular bounds of the note (applicable if we are cropped).
     * @param cropped true if note is ignoring the given size and using the size in the
     *        information contained in the parse helper (not used)
     * @param hexId the hex ID.
     * @param doesNotPaint true if the note is not supposed to paint itself onto current page
     *        (not used)
     * @return the annotation item
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createNote(Color color, jiAnnotationParseHelper parseHelper,Rectangle bounds,
                                       boolean isOpened, String text, boolean isPrivate) throws Exception;

    /**
     * This annotation is used to store the original position and page number (1 based) when
     * the user swaps the page order of the document view.
     * @param page the page number.
     * @param parseHelper object containing the parse information.
     * @return the annotation
     */
    jiAnnotationItem createAnnotInfo(int page, jiAnnotationParseHelper parseHelper);

    /**
     * Create a remove annotation.
     * @param parseHelper object containing the parse information.
     * @return the remove annotation.
     */
    jiAnnotationItem createRemove(jiAnnotationParseHelper parseHelper);

    /**
     * Create a document annotation which contains the preferred document data.
     * @param parseHelper object containing the parse information.
     * @return the document annotation
     */
    jiAnnotationItem createDocument(jiAnnotationParseHelper parseHelper);

    /**
     * Create an oval annotation.
     * @param color the oval color.
     * @param fillColor the fill color.
     * @param parseHelper object containing the parse information.
     * @param lineWidth the line width of the oval.
     * @param bounds the rectangular bounds of the oval.
     * @return the oval annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createOval(Color fillColor, Color color, int lineWidth, jiAnnotationParseHelper parseHelper,
                                       Rectangle bounds) throws Exception;

    /**
     * Create a line.
     * @param color the color.
     * @param parseHelper object containing the parse information.
     * @param lineWidth the width of the line
     * @param polygon the polygon containing the line
     * @return the line annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createLine(Color color, int lineWidth,
                                       jiPolygon polygon, jiAnnotationParseHelper parseHelper) throws Exception;

    /**
     * Create an arrow annotation.
     * @param color the arrow color.
     * @param parseHelper object containing the parse information.
     * @param lineWidth the arrow width.
     * @param polygon the polygon defining the arrow head.
     * @param arrowHeadSize the size of the arrow head (multiplier of default).
     * @return the arrow annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createArrow(Color color, int lineWidth, int angle,
                                      jiPolygon polygon,
                                      jiAnnotationParseHelper parseHelper) throws Exception;

    /**
     * Create a redact annotation.
     * @param color the redact annotation color.
     * @param fillColor the redact fill color.
     * @param parseHelper object containing the parse information.
     * @param lineWidth the width of the redact annotation.
     * @param bounds the rectangular bounds containing the redact.
     * @return the redact annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createRedact(Color color, Color fillColor, int lineWidth,
                                       jiAnnotationParseHelper parseHelper,
                                       Rectangle bounds) throws Exception;

    /**
     * Create a rectangle annotation.
     * @param color the rectangle color.
     * @param fillColor the rectangle fill color.
     * @param parseHelper object containing the parse information.
     * @param lineWidth the width of the rectangle.
     * @param bounds the rectangular bounds of the rectangle.
     * @return the rectangle annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createRectangle(Color color, Color fillColor, int lineWidth,
                                       jiAnnotationParseHelper parseHelper,
                                       Rectangle bounds) throws Exception;

    /**
     * Create a highlight annotation.
     * @param color the highlight color.
     * @param parseHelper object containing the parse information.
     * @param bounds the rectangular bounds containing the highlight.
     * @return the highlight annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createHighlight(Color color,
                                       jiAnnotationParseHelper parseHelper,
                                       Rectangle bounds) throws Exception;

    /**
     * Create an open polygon.
     * @param color the polygon color.
     * @param parseHelper object containing the parse information.
     * @param lineWidth the width of the polygon lines.
     * @param polygon the polygon representation containing the path.
     * @return the polygon annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createOpenPolygon(Color color, int lineWidth,
                                             jiAnnotationParseHelper parseHelper,
                                             jiPolygon polygon) throws Exception;

    /**
     * Create an angle annotation.
     * @param color the color.
     * @param parseHelper object containing the parse information.
     * @param polygon the polygon containing the angle lines.
     * @param lineWidth the width of the angle lines.
     * @param flipped if true then the angle is drawn "flipped".
     * @return the angle annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createAngle(Color color,int lineWidth,
                                            jiAnnotationParseHelper parseHelper,
                                            jiPolygon polygon,boolean flipped) throws Exception;

    /**
     * Create a closed polygon.
     * @param color the color of the polygon.
     * @param parseHelper object containing the parse information.
     * @param fillColor the fill color of the polygon.
     * @param lineWidth the width of the polygon lines.
     * @param polygon the polygon object containing the path itself.
     * @return the closed polygon.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createClosedPolygon(Color color,Color fillColor, int lineWidth,
                                       jiAnnotationParseHelper parseHelper,
                                       jiPolygon polygon) throws Exception;

    /**
     * Create a highlight polygon.
     * @param color the color of the highlighted polygon.
     * @param parseHelper object containing the parse information.
     * @param fillColor the fill color of the polygon.
     * @param lineWidth the width of the polygon lines.
     * @param polygon the polygon object containing the path itself.
     * @return the highlight polygon.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createHighlightPolygon(Color color,Color fillColor, int lineWidth,
                                       jiAnnotationParseHelper parseHelper,
                                       jiPolygon polygon) throws Exception;

    /**
     * Create a redact polygon.
     * @param color the color of the redact polygon.
     * @param parseHelper object containing the parse information.
     * @param fillColor the fill color of the redact polygon.
     * @param lineWidth the width of the redact polygon lines.
     * @param polygon the polygon object containing the path of the redact annotation.
     * @return the redact annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createRedactPolygon(Color color,Color fillColor, int lineWidth,
                                       jiAnnotationParseHelper parseHelper,
                                       jiPolygon polygon) throws Exception;

    /**
     * Create a freehand annotation.
     * @param color the color of the freehand pen.
     * @param parseHelper object containing the parse information.
     * @param lineWidth the width of the freehand.
     * @param polygon the polygon object containing the path of the freehand.
     * @return  the freehand annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createFreehand(Color color, int lineWidth,
                                       jiAnnotationParseHelper parseHelper,
                                       jiPolygon polygon) throws Exception;

    /**
     * Create a text stamp.
     * @param color the text stamp color.
     * @param parseHelper object containing the parse information.
     * @return the text stamp annotation.
     */
    jiAnnotationItem createTextStamp(Color color,
                                       jiAnnotationParseHelper parseHelper);

    /**
     * Create an image stamp.
     * @param color the image stamp color.
     * @param parseHelper object containing the parse information.
     * @return the image stamp annotation.
     */
    jiAnnotationItem createImageStamp(Color color,
                                       jiAnnotationParseHelper parseHelper);

    /**
     * Create text annotation.
     * @param lineColor the text color.
     * @param fillColor the text highlight color.
     * @param parseHelper object containing the parse information.
     * @param lineWidth the text stroke width.
     * @return the text annotation.
     */
    jiAnnotationItem createText(Color fillColor, Color lineColor, int lineWidth,
                                       jiAnnotationParseHelper parseHelper);

    /**
     * Create a custom annotation.
     * @param id the custom id.
     * @param parseHelper object containing the parse information.
     * @return the custom annotation.
     */
    jiAnnotationItem createCustom(String annotType,
                                       jiAnnotationParseHelper parseHelper);

    /**
     * Create a ruler annotation.
     * @param color the color of the ruler.
     * @param parseHelper object containing the parse information.
     * @param lineWidth the width of the ruler.
     * @param polygon the polygon object containing the measurement polygon path.
     * @return the ruler annotation.
     * @exception Exception if anything goes wrong.
     */
    jiAnnotationItem createRuler(Color color, int lineWidth,
                                       jiPolygon polygon,
                                       jiAnnotationParseHelper parseHelper) throws Exception;
}
