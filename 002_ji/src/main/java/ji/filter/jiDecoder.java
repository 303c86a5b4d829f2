package ji.filter;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;

import ji.annotate.api.jiExternalAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.pagination.PaginationModelListener;
import ji.image.jiImageHeaderInterface;
import ji.io.jiFileRead;
import ji.io.jiRandomAccess;

/**
 * This interface defines a collection of methods that should be
 * implemented by installable decoders.
 */
public interface jiDecoder {
    /**
     * The name of the Decoder as returned by getName of the
     * HTML <code>Decoder</code>
     */
    public static final String DECODER_NAME_HTML = "HTML";
    /**
     * The name of the Decoder as returned by getName of the
     * RTF Converter <code>Decoder</code>
     */
    public static final String DECODER_NAME_RTFCVT = "RTF-CVT";
    /**
     * The name of the Decoder as returned by getName of the
     * internal HTML <code>Decoder</code>
     */
    public static final String DECODER_NAME_HTMLINT = "HTML-INT";
    /**
     * The name of the Decoder as returned by getName of the
     * internal RTF Converter <code>Decoder</code>
     */
    public static final String DECODER_NAME_RTFINT = "RTF-INT";

    /**
     * Result codes for the int returned by isValidFileType. 0 to 2 are the plain outcomes.
     */
    public static final int FILETYPE_INVALID = 0;
    public static final int FILETYPE_VALID = 1;
    public static final int FILETYPE_MAYBE = 2;

    /**
     * FILETYPE_FALLBACK is the base for the codes below, not a separate outcome. It has the same
     * value (3) as FILETYPE_UNCHECKABLE_UNLICENSED, so a test against FILETYPE_FALLBACK also
     * matches that code.
     */
    public static final int FILETYPE_FALLBACK = 3;

    /**
     * The fallback codes are FILETYPE_FALLBACK plus offsets 0 to 3, giving 3, 4, 5 and 6. They
     * always sit above the plain outcomes, so a value of 3 or more marks a fallback result. A new
     * code should take the next offset, 4 (value 7), so that it does not share a value with an
     * existing one.
     */
    public static final int FILETYPE_UNCHECKABLE_UNLICENSED = FILETYPE_FALLBACK + 0;
    public static final int FILETYPE_VALID_UNSUPPORTEDPLATFORM = FILETYPE_FALLBACK + 1;
    /**
     * Two unsupported-platform cases are kept apart. With _VALID_ the decoder recognised the file
     * (4); with _UNCHECKABLE_ it could not check it (5).
     */
    public static final int FILETYPE_UNCHECKABLE_UNSUPPORTEDPLATFORM = FILETYPE_FALLBACK + 2;
    public static final int FILETYPE_UNCHECKABLE_ERROR = FILETYPE_FALLBACK + 3;

    /**
     * Initializes the jiDecoder.
     *
     * @param decoderEnv instance of jiDecoderEnvironment
     * @param decoderProperties Map a collection of String values that contain properties
     *                          which decoder should use.
     * @param fontFinder Instance of ViewoneFontFinder, or null
     * @param paginationModelListener listener for pagination model changes
     */
    void init(jiDecoderEnvironment decoderEnv,
            Map<String,String> decoderProperties, ViewoneFontFinder fontFinder, PaginationModelListener paginationModelListener)
            throws Exception;

    jiDecoderEnvironment getDecoderEnvironment();

    /**
     * Starts rendering a specified page of a file which has already been successfully
     * opened using <i>openFile</i>.
     */
    void renderStart(int pageNumber, float fpagesPerMillimetre) throws Exception;

    /**
     * Renders the specified page of the successfully opened file.
     */
    int render(Graphics2D graphics2D, int pageNumber,
            float fPagesPerMillimetre, Rectangle clipRect)
            throws Exception;

    /**
     * Takes no page argument, unlike renderStart and render.
     */
    void renderEnd();

    /**
     * Returns the height of the specified page.
     */
    float getPageHeight(int pageNumber);

    /**
     * Returns the width of the specified page.
     */
    float getPageWidth(int pageNumber);

    /**
     * Returns the number of pages of the opened document.
     */
    int getPageCount();


    /**
     * Return the current rotation for the page.
     */
    int getRotation(int pageNumber);

    /**
     * Retrieve decoder name.
     *
     * @return String name of the decoder.
     */
    String getName();

    /**
     * The extension (without the '.') of the mime type of the files that are
     * converted via this decoder
     */
    String getMimeExtension();

    /**
     * Return mime type of the document that the decoder decodes
     * e.g. a DOC decoder should return 'application/msword'
     *
     * @return String mime type
     */
    String getMimeType();

    /**
     * Return the format name of the document that the decoder decodes
     * e.g. a DOC decoder should return 'Microsoft Word Document (DOC)'
     *
     * @return String format name
     */
    String getFormatName();

    /**
     * Frees up any resources being held onto by the decoder.
     */
    void close();

    /**
     * open the supplied file in the decoder and prepare for viewing.
     */
    boolean openFile(LocalDocumentSource filePath, String sPassword);

    /**
     * Checks whether or not the supplied file is supported by the decoder.
     */
    int isValidFileType(jiRandomAccess randomAccess);

    /**
     * Aborts the decoder's current job(s).
     *
     * <p>After a <i>this.abort()</i> is called, subsequent <i>decoder.isAborted()</i>
     * calls should return <i>true</i>.</p>
     */
    void abort();


    /**
     * Clears the abort flag, and allows other job(s) to be processed.
     *
     * <p>After a <i>decoder.clearAbort()</i> is called, subsequent <i>decoder.isAborted()</i>
     * calls should return <i>false</i>.</p>
     */
    void clearAbort();

    /**
     * Returns whether or not the decoder has aborted.
     */
    boolean isAborted();

    /**
     * Return true if the current opened document has annotations that
     * can be extracted. The <i>getAnnotations</i> method should be called
     * if this method is true
     *
     * @return boolean true if annotations can be extracted
     */
    boolean hasAnnotations();

    /**
     * Extract the annotations from the opened document and add them
     * to the external annotations structure.
     *
     * @param fileIn The file to which the annotation corresponds
     * @param externalAnnotations The structure in to which the annotations should be added
     * @param imageHeader A structure containing the header details for the image in fileIn
     * @param pageNo The page for which the annotations need to be extracted
     *
     */
    void getAnnotations(jiFileRead fileIn,
            jiExternalAnnotations externalAnnotations,
            jiImageHeaderInterface imageHeader,
            int pageNo) throws Exception;

    DelayedPageCountProvider getDelayedPageCountProvider();

    ViewoneFontFinder getFontFinder();

    int getMajorVersion();
    int getMinorVersion();

}
