/*
 * Provides a jiDecoder base class in which render is the only abstract method, and every other
 * method is a no-op or returns a neutral value of null, 0 or false. A subclass needs to supply
 * just the drawing code. Any other behaviour it wants must come from overriding the matching
 * method.
 */
package ji.filter.office;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;

import ji.annotate.api.jiExternalAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.DelayedPageCountProvider;
import ji.filter.ViewoneFontFinder;
import ji.filter.jiDecoder;
import ji.filter.jiDecoderEnvironment;
import ji.filter.pagination.PaginationModelListener;
import ji.image.jiImageHeaderInterface;
import ji.io.jiFileRead;
import ji.io.jiRandomAccess;

public abstract class DecoderForRenderOnly implements jiDecoder {

    /**
     * The subclass draws page pageNr into g2d at zoomFactor within pageSize and returns an int
     * status; any exception it throws reaches the caller unchanged.
     */
    public abstract int render(Graphics2D g2d, int pageNr, float zoomFactor, Rectangle pageSize) throws Exception;

    public void init(jiDecoderEnvironment env, Map<String, String> paramMap, ViewoneFontFinder fontFinder, PaginationModelListener listener) throws Exception {
    }

    /**
     * Returns null, so callers of this base must cope with having no environment.
     */
    public jiDecoderEnvironment getDecoderEnvironment() {
        return null;
    }

    /**
     * Width and height are reported as 0 for every page unless a subclass overrides them.
     */
    public float getPageHeight(int pageNr) {
        return 0;
    }

    public float getPageWidth(int pageNr) {
        return 0;
    }

    public int getPageCount() {
        return 0;
    }

    public String getName() {
        return null;
    }

    @Override
    public boolean openFile(LocalDocumentSource document, String password) {
        return false;
    }

    @Override
    public int getRotation(int currentPageNr) {
        return 0;
    }

    public String getMimeExtension() {
        return null;
    }

    public String getMimeType() {
        return null;
    }

    public String getFormatName() {
        return null;
    }

    public void close() {
    }

    /**
     * Gives 0 for any file, without reading from it.
     */
    public int isValidFileType(jiRandomAccess file) {
        return 0;
    }

    public void renderStart(int pageNr, float zoomFactor) throws Exception {
    }

    public void renderEnd() {
    }

    public boolean hasAnnotations() {
        return false;
    }

    public void getAnnotations(jiFileRead file, jiExternalAnnotations annot, jiImageHeaderInterface imageHeader, int pageNr) throws Exception {
    }

    public void abort() {
    }

    public void clearAbort() {
    }

    /**
     * Always false: abort and clearAbort keep no state, so an abort request is never seen here.
     */
    public boolean isAborted() {
        return false;
    }

    public DelayedPageCountProvider getDelayedPageCountProvider() {
        return null;
    }

    public ViewoneFontFinder getFontFinder() {
        return null;
    }

    public int getMajorVersion() {
        return 0;
    }

    public int getMinorVersion() {
        return 0;
    }
}
