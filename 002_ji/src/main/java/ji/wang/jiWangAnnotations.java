package ji.wang;

import ji.annotate.api.jiAnnotationItem;

/**
 * What the Wang (TIFF) annotation format can hold. Wang marks are rectangles (filled, hollow or
 * highlighting), lines, freehand lines, text, notes, stamps and links; the other annotation
 * types of the viewer cannot be written in it.
 */
public final class jiWangAnnotations {

    /** The user-interface ids of the annotation types Wang marks cannot hold. */
    private static final String[] INVALID_TYPE_IDS = { jiAnnotationItem.ID_OVAL, jiAnnotationItem.ID_CIRCLE,
            jiAnnotationItem.ID_POLYGON, jiAnnotationItem.ID_OPEN_POLYGON, jiAnnotationItem.ID_ARROW,
            jiAnnotationItem.ID_REDACT_POLYGON, jiAnnotationItem.ID_HIGHLIGHT_POLYGON, jiAnnotationItem.ID_ANGLE,
            jiAnnotationItem.ID_RULER, jiAnnotationItem.ID_CUSTOM };

    /**
     * Static members only.
     */
    private jiWangAnnotations() {
    }

    /** The ids of the annotation buttons to hide when annotations are written as Wang marks. */
    public static String[] getInvalidAnnotationTypeFriendlyNames() {
        // Returns a copy on each call, so a caller changing the result cannot alter the list all
        // callers share.
        return INVALID_TYPE_IDS.clone();
    }
}
