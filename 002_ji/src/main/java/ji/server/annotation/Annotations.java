package ji.server.annotation;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ji.annotate.api.jiAnnotationItem;
import ji.logging.jiLogger;

/**
 * Holds annotations in insertion order and rebuilds the bracket text format from them, page by
 * page.
 */
public class Annotations {

    private final List<Annotation> annotations;

    /**
     * maxPage is cached and starts at -1, which means no annotation has a page.
     */
    private int maxPage = -1;
    private boolean gotMaxPage = false;

    private static final String CRLF = "\r\n";

    /**
     * The list passed in is kept and not copied. Later edits through this holder change the
     * caller's list as well.
     */
    public Annotations(List<Annotation> annotations) {

        if (annotations == null) {

            annotations = new ArrayList<Annotation>();

        }

        this.annotations = annotations;

    }

    /**
     * Combines element hashes in the same way as List.hashCode, but in a long so it does not wrap
     * at 32 bits. It depends on the order of the elements and is printed as hex.
     */
    public String getAnnotationsHash() {

        long retVal = 1;

        for (final Annotation element : annotations) {

            retVal = 31L * retVal + (element == null ? 0 : element.hashCode());

        }

        return Long.toHexString(retVal);

    }

    /**
     * Add an Annotation object. Additional processing is required so please use this call.
     * 
     * @param annotation
     *            Annotation to add a set of Annotation objects.
     */
    public final void append(final Annotation annotation) {
        if (annotation != null) {
            this.annotations.add(annotation);
            // Marks the cached max page stale. removeAnnotations does not do this.
            gotMaxPage = false;
        }
    }

    /**
     * Add an Annotations objects.
     * 
     * @param annotations
     *            Annotations to add a set of Annotations objects.
     */
    public final void append(final Annotations annotations) {
        if (annotations != null) {
            Annotation annotation = null;

            for (int i = 0, numAnnotations = annotations.getNumAnnotations(); i < numAnnotations; i++) {
                annotation = annotations.getAnnotationList().get(i);
                this.annotations.add(annotation);
            }

            gotMaxPage = false;
        }
    }

    /**
     * @return Vector of Annotation objects.
     */
    public final List<Annotation> getAnnotationList() {
        return annotations;
    }

    /**
     * @return int Number of Annotation objects.
     */
    public final int getAnnotationCount() {
        if (annotations != null) {
            return annotations.size();
        }
        return 0;
    }

    /**
     * Return the maximum page number from the Vector of current Annotation objects.
     * 
     * @return int Max page number.
     */
    public final int getMaxPage() {

        // The recompute keeps the old maxPage as a floor and never sets gotMaxPage. So the scan
        // runs on every call, and the value only grows.
        if (!gotMaxPage) {
            for (int i = 0; i < annotations.size(); i++) {
                final Integer page = annotations.get(i).getPage();

                if (page != null) {
                    maxPage = Math.max(maxPage, page.intValue());
                }
            }
        }

        return maxPage;
    }

    /**
     * Return the number of Annotation objects.
     * 
     * @return int Number of Annotation objects.
     */
    public final int getNumAnnotations() {
        return annotations.size();
    }

    /**
     * Return all annotations for the page specified.
     * 
     * @param currentPage
     *            Page we want the annotations for. If {@code null} then the annotations without a page are returned.
     * @return Annotations ordered by ordinal, or {@code null} if there are none.
     */
    public final List<Annotation> getAnnotations(final Integer currentPage) {
        List<Annotation> annotationsForPage = null;

        for (int i = 0, size = annotations.size(); i < size; i++) {
            final Annotation a = annotations.get(i);

            // A page match uses equals on Integer. A null request selects only annotations that
            // have no page.
            if ((a.getPage() != null && currentPage != null && a.getPage().equals(currentPage))
                    || (a.getPage() == null && currentPage == null)) {
                if (annotationsForPage == null) {
                    annotationsForPage = new ArrayList<Annotation>(100);
                }

                annotationsForPage.add(a);
            }
        }

        return getAnnotationsOrderedByOrdinal(annotationsForPage);
    }

    /**
     * Remove an Annotation from the Vector.
     * 
     * @param page
     *            Page containing annotations to be removed.
     * 
     */
    public final void removeAnnotations(final int page) {
        Annotation annotation = null;
        for (final Iterator<Annotation> iterator = annotations.iterator(); iterator.hasNext();) {
            annotation = iterator.next();

            if (annotation.getPage() != null && annotation.getPage().intValue() == page) {
                iterator.remove();
            }
        }
    }

    /**
     * Sort the annotations into order added.
     * 
     * @param list
     *            List of raw annotations.
     * @return ArrayList of sorted annotations.
     */
    private final List<Annotation> getAnnotationsOrderedByOrdinal(final List<Annotation> list) {
        ArrayList<Annotation> sortedAnnotations = null;
        if (list != null) {
            sortedAnnotations = new ArrayList<Annotation>(list);
            // The sort is stable, so annotations with equal ordinals keep the order in which they
            // were added.
            Collections.sort(sortedAnnotations, new Comparator<Annotation>() {

                @Override
                public int compare(final Annotation a1, final Annotation a2) {
                    if (a1.getOrdinal() < a2.getOrdinal()) {
                        return -1;

                    } else if (a1.getOrdinal() > a2.getOrdinal()) {
                        return 1;
                    }
                    return 0;
                }

            });
        }
        return sortedAnnotations;
    }

    /**
     * Convert an <code>AnnotationsHolder</code> holder to a string which will be written to a file.
     * 
     * @param os
     *            <code>OutputStream</code> to write annotation data to.
     * @param inputEncoding
     *            Encoding of the Annotation file being read.
     * @param outputEncoding
     *            Encoding to save annotations with.
     * @param logger
     *            Logger.
     * @throws Exception
     */
    public final void saveAnnotations(final OutputStream os, final String inputEncoding, final String outputEncoding,
            final jiLogger logger) throws Exception {
        saveAnnotations(os, null, inputEncoding, outputEncoding, false, -1, logger);
    }

    /**
     * Convert an <code>AnnotationsHolder</code> holder to a string which will be written to a file.
     *
     * @param os
     *            <code>OutputStream</code> to write annotation data to.
     * @param inputEncoding
     *            Encoding of the Annotation file being read.
     * @param outputEncoding
     *            Encoding to save annotations with.
     * @param pageToSave
     *            The page to save.
     * @param logger
     *            Logger.
     * @throws Exception
     */
    public final void saveAnnotations(final OutputStream os, final String inputEncoding, final String outputEncoding,
            final int pageToSave, final jiLogger logger) throws Exception {
        saveAnnotations(os, null, inputEncoding, outputEncoding, false, pageToSave, logger);
    }

    /**
     * Convert an <code>AnnotationsHolder</code> holder to a string which will be written to a file.
     * 
     * @param os
     *            <code>OutputStream</code> to write annotation data to.
     * @param existingInputStream
     *            Existing annotations.
     * @param inputEncoding
     *            Encoding of the Annotation file being read.
     * @param outputEncoding
     *            Encoding to save annotations with.
     * @param mergeExisting
     *            Merge these annotations with what is stored, or to set all new annotations.
     * @param logger
     *            Logger.
     * @throws Exception
     */
    public final void saveAnnotations(final OutputStream os, final InputStream existingInputStream, final String inputEncoding,
            final String outputEncoding, final boolean mergeExisting, final jiLogger logger) throws Exception {
        saveAnnotations(os, existingInputStream, inputEncoding, outputEncoding, mergeExisting, -1, logger);

    }

    /**
     * Convert an <code>AnnotationsHolder</code> holder to a string which will be written to a file.
     * 
     * @param os
     *            <code>OutputStream</code> to write annotation data to.
     * @param existingInputStream
     *            Existing annotations.
     * @param inputEncoding
     *            Encoding of the Annotation file being read.
     * @param outputEncoding
     *            Encoding to save annotations with.
     * @param mergeExisting
     *            Merge these annotations with what is stored, or to set all new annotations.
     * @param pageToSave
     *            The page to save. -1 means save all.
     * @param logger
     *            Logger.
     * @throws Exception
     */
    private final void saveAnnotations(final OutputStream os, final InputStream existingInputStream, final String inputEncoding,
            final String outputEncoding, final boolean mergeExisting, int pageToSave, final jiLogger logger) throws Exception {

        boolean writeAnnotations = false;
        boolean mergeIt = false;

        if (mergeExisting && existingInputStream != null) {
            mergeIt = true;
        } else {
            mergeIt = false;
        }

        // Overwrite mode: pages 1 to max are written in order, then the page-less annotations.
        // When pageToSave is above 0, only that page is written, but page-less annotations are
        // still added.
        if (!mergeIt) {
            int minPage = 1;
            int maxPage = 1;

            StringBuffer tempBuffer = null;

            if (!mergeIt) {
                writeAnnotations = false;
                maxPage = getMaxPage();

                if (pageToSave > 0) {
                    minPage = pageToSave;
                    maxPage = pageToSave;
                }
                for (int pageNum = minPage; pageNum <= maxPage; pageNum++) {

                    tempBuffer = getWritableAnnotationsString(getAnnotations(pageNum), false);

                    if (tempBuffer != null && tempBuffer.length() > 0) {
                        os.write(tempBuffer.toString().getBytes(outputEncoding));
                        writeAnnotations = true;
                    }
                }

                // Add page "null" annotations.
                //
                tempBuffer = getWritableAnnotationsString(getAnnotations(null), false);
                if (tempBuffer != null && tempBuffer.length() > 0) {
                    os.write(tempBuffer.toString().getBytes(outputEncoding));
                    writeAnnotations = true;

                }

                if (!writeAnnotations) {
                    // The [EMPTY] marker is written in the platform charset, not outputEncoding.
                    os.write("[EMPTY]".getBytes());
                }

                // Both branches close the caller's output stream.
                os.close();
            }
        } else {

            Annotations existingAnnotations = AnnotationParser.getAnnotations(existingInputStream, inputEncoding, logger);

            if (existingAnnotations == null) {
                existingAnnotations = new Annotations(null);
            }

            int currentPageToWrite = 1;
            int maxPagesToWrite = getMaxPage();
            List<Annotation> pageAnnotations = null;
            Annotation currAnnotation = null;

            // First clear the existing annotations for the pages we're going to
            // write
            //
            for (currentPageToWrite = 1; currentPageToWrite <= maxPagesToWrite; currentPageToWrite++) {
                pageAnnotations = getAnnotations(currentPageToWrite);
                if (pageAnnotations != null) {
                    existingAnnotations.removeAnnotations(currentPageToWrite);
                }
            }

            for (currentPageToWrite = 1; currentPageToWrite <= maxPagesToWrite; currentPageToWrite++) {
                pageAnnotations = getAnnotations(currentPageToWrite);
                if (pageAnnotations != null) {
                    for (int i = 0, size = pageAnnotations.size(); i < size; i++) {
                        currAnnotation = pageAnnotations.get(i);
                        if (!currAnnotation.isRemovePlaceholder()) {

                            existingAnnotations.append(pageAnnotations.get(i));
                        }
                    }
                }
            }

            // Page-less annotations are merged into the set and written after pages 1 to max.
            pageAnnotations = getAnnotations(null);
            if (pageAnnotations != null) {
                for (int i = 0, size = pageAnnotations.size(); i < size; i++) {
                    currAnnotation = pageAnnotations.get(i);

                    if (!currAnnotation.isRemovePlaceholder()) {

                        existingAnnotations.append(pageAnnotations.get(i));
                    }
                }
            }

            final OutputStream tempOS = os;
            StringBuffer tempBuffer = null;
            maxPagesToWrite = 1;
            boolean oneWritten = false;

            if (existingAnnotations.getAnnotationCount() > 0) {
                maxPagesToWrite = existingAnnotations.getMaxPage();

                for (currentPageToWrite = 1; currentPageToWrite <= maxPagesToWrite; currentPageToWrite++) {
                    tempBuffer = existingAnnotations.getWritableAnnotationsString(existingAnnotations.getAnnotations(currentPageToWrite),
                            false);

                    // Write any page annotations
                    //
                    if (tempBuffer != null && tempBuffer.length() > 0) {
                        tempOS.write(tempBuffer.toString().getBytes(outputEncoding));
                        oneWritten = true;
                    }
                }

                // Add page "null" annotations.
                //
                tempBuffer = existingAnnotations.getWritableAnnotationsString(existingAnnotations.getAnnotations(null), false);
                if (tempBuffer != null && tempBuffer.length() > 0) {
                    tempOS.write(tempBuffer.toString().getBytes(outputEncoding));
                    oneWritten = true;
                }
                if (!oneWritten) {
                    tempOS.write("[EMPTY]".getBytes());

                }

            } else {
                tempOS.write("[EMPTY]".getBytes());
            }

            tempOS.close();
        }
    }

    /**
     * Get a List of all Annotation objects as a StringBuffer that we can then write the out a file.
     * 
     * @param annotations
     *            List of annotations.
     * @param includeRemovePlaceholderAnnots
     *            Save all annotations including placeholders.
     * @return Data for all Annotation objects as a string.
     * @throws UnsupportedEncodingException
     */
    public final StringBuffer getWritableAnnotationsString(final List<Annotation> annotations, final boolean includeRemovePlaceholderAnnots)
            throws UnsupportedEncodingException

    {
        StringBuffer strBuffer = null;
        String currBuffer = null;

        if (annotations != null) {

            for (int i = 0; i < annotations.size(); i++) {
                final Annotation currAnnot = annotations.get(i);

                // Removal placeholders are skipped; real annotations on the same page are still
                // written.
                if (currAnnot.isRemovePlaceholder()) {
                    continue;
                } else {
                    currBuffer = currAnnot.getLines(includeRemovePlaceholderAnnots);
                }

                if (currBuffer != null) {
                    if (strBuffer == null) {
                        strBuffer = new StringBuffer();
                    }
                    strBuffer.append(currBuffer);
                    strBuffer.append(CRLF);
                }
            }

        }
        // Returns null when nothing was added. Callers treat null and empty the same.
        return strBuffer;
    }

    /**
     * Find a specific Annotation by the label.
     * 
     * @param label
     *            Label yto find the referenced Annotation.
     * @return Annotation that was found, or <code>null</code>.
     */
    public Annotation getAnnotInfo(final String label) {
        Annotation curr;
        Annotation current;
        for (int i = 0, size = annotations.size(); i < size; i++) {
            current = annotations.get(i);

            // Looks only at ANNOTINFO annotations.
            if (current.getType() == jiAnnotationItem.ANNOTINFO) {
                curr = current;
                if (curr.getLabel().equalsIgnoreCase(label)) {
                    return current;
                }
            }
        }
        return null;
    }
}
