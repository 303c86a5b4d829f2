package ji.annotate.api;

import ji.annotate.jiAnnotationParseHelper;

/**
 * Interface for saving annotation items.
 *
 * @see    jiAnnotations
 */
public interface jiAnnotateTranslator {
    // output formats
    public final static int TEXT = 0;
    /**
     * These are the output format codes that getOutputFormat returns and postProcess receives.
     * TEXT is 0, so an int field left at its default reports TEXT. postProcess gets only the int,
     * so a new format needs its own distinct value.
     */
    public final static int FN_XML = 1;

    /**
     * Get stored output format.
     *
     * @return the outputFormat value
     * @see    #TEXT
     * @see    #FN_XML
     */
    int getOutputFormat();

    /**
     * Tell implementation that we are doing processing on the server.
     * 
     * @param onServer true for server, false for client.
     */
    void setProcessingAnnotationsOnServer(boolean onServer);

    /**
     * Overridable method for getting the annotations as a byte array to be passed to the server.
     *
     * @param annots      the annotations
     * @param parseHelper helper object for parsing 
     * @param annotInfoSaveMode the annotinfo save mode.
     * @param oversizeStatus oversizeStatus[0] is set to true if the annotation is too big to save.
     * @param oversizeText the text representation of the annotations to be updated when the text is too big for a URL.
     * @param existingItem the existing item flag.
     * @param saveAll save all objects.
     * @param requestedStatus specify strategies implemented for requested annotations.
     * @param mandatedStatus specify strategies implemented for mandated annotations.
     * @param overrideWidthHeight jiAnnotationFilter to specify overriding the annotation width and height
     * @param rotateOn true if page rotation set (or alternatively if page rotation needs to be set). 
     * @return  the bytes to post to the server.
     * @exception Exception if anything goes wrong.
     */
    byte[] getTranslation(jiAnnotations annots, jiAnnotationParseHelper parseHelper, boolean annotInfoSaveMode,
                          boolean[] oversizeStatus, String oversizeText, boolean existingItem, boolean saveAll,
                          boolean[] requestedStatus, boolean mandatedStatus, jiAnnotationFilter overrideWidthHeight,
                          boolean rotateOn) throws Exception;

    /**
     * Overridable method for processing annotations after saving to the server.
     *
     * @param theAnnots the annotations.
     * @param outputFormat the outputFormat constant.
     * @param httpPost if true then we are doing an http post otherwise we are saving to a url.
     * @param serverResponse the response returned from the server.
     * 
     */    
    void postProcess(jiAnnotations theAnnots, int outputFormat, boolean httpPost, String serverResponse);

    /**
     * Tell parser that the parse is finished.
     */
    void releaseResources();
}
