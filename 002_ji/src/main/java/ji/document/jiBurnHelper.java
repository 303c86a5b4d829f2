package ji.document;

import ji.annotate.api.jiAnnotations;
import ji.v1event.jiStatusListener;

/**
 * The document a burner draws annotations onto: it takes the annotation source and listeners,
 * and reads annotation lines in the viewer's text format into annotations.
 */
public interface jiBurnHelper {

    void setAnnotationsSource(String source);

    void addStatusListener(jiStatusListener listener);

    void removeStatusListener(jiStatusListener listener);

    /**
     * Reads annotations from lines in the text format.
     *
     * @param lines the lines
     * @param offset the page the annotations belong to, or -1 for all pages
     * @param statusListener told of progress, may be null
     */
    jiAnnotations parseAnnotationLines(String[] lines, int offset, jiStatusListener statusListener) throws Exception;
}
