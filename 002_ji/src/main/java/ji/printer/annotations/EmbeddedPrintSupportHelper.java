/*
 * Decides whether a print request can use embedded (pass-through) printing instead of render-based
 * printing, and logs each reason for refusal through the trace logger. The full check runs in
 * order and stops at the first failure: multi-source or PDF compatibility, the pass-through config
 * flag, the 'Print Original Size' setting, and then the annotations. Annotation data is parsed
 * with a parse helper that is cached on the instance. isRenderSupported decides separately whether
 * render printing may be used, and isArrayMixed marks the non-PDF pages of a mixed document.
 */
package ji.printer.annotations;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.api.jiAnnotations;
import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotationParser;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.logging.TraceLogger;
import ji.res.PrintSettings;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.server.annotation.AnnotationParseException;
import ji.server.annotation.AnnotationParseHelper;
import ji.streamer.cache.DocumentSourceIterable;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.WorkerServlet;
import ji.util.jiUtil;

import valritor.logging.LogLineGenerator;

public class EmbeddedPrintSupportHelper {

    /**
     * Only drawable annotations are checked against these ids, and the check compares each
     * annotation's getType value.
     */
    private final Integer[] listSupportedAnnotationsOnPrint;

    private jiDocumentConfig config;
    private final AnnotationHandlerFactory annotationHandlerFactory;
    private final TraceLogger logger;
    /**
     * Built on the first getAnnotations call with that call's parent id, user and servlet. Later
     * calls on the same instance reuse it even if they pass other values.
     */
    private jiAnnotationParseHelper parseHelper = null;


    public EmbeddedPrintSupportHelper(jiDocumentConfig config, AnnotationHandlerFactory annotationHandlerFactory, TraceLogger logger){
        this.config = config;
        this.annotationHandlerFactory = annotationHandlerFactory;
        this.logger = logger;

        // annotation type ids that can be printed with embedded printing
        this.listSupportedAnnotationsOnPrint = new Integer[] {
                1, 11, 13, 3, 12, 14, 2, 6, 10, 7, 5, 4, 8, 9
        };
    }

    /**
     * Adds the multi-source or PDF check in front of the seven-argument overload, which it runs
     * only when that first check passes.
     */
    public boolean isPrintWithEmbeddedSupported(RenderInformation renderInformation, PrintSettings printSettings, String annotationData,
                                                final jiDocumentDataSource documentSource, final String parentId, final String userName, boolean isUserAdmin,
                                                final WorkerServlet requestHandlerFactory) {
        if(!isMultiSourceCompatible (documentSource, renderInformation)) {
            return false;
        }

        if (!isPrintWithEmbeddedSupported(printSettings, annotationData, documentSource, parentId, userName, isUserAdmin, requestHandlerFactory)) {
            return false;
        }
        return true;
    }

    /**
     * Any exception from the checks, such as a parse failure in the annotation data, is caught and
     * turned into false after two trace lines.
     */
    public boolean isPrintWithEmbeddedSupported(PrintSettings printSettings, String annotationData,
                                                final jiDocumentDataSource documentSource, final String parentId, final String userName, boolean isUserAdmin
            , final WorkerServlet requestHandlerFactory) {
        try {
            if(!(isPrintWithPassThroughAllowed())) {
                return false;
            }
            if(!(isPrintOriginalSize(printSettings))){
                return false;
            }
            if(!(isAnnotationTypeSupported(annotationData, parentId, userName, isUserAdmin, requestHandlerFactory))) {
                return false;
            }

            return true;
        } catch(Exception e) {
            log("Embedded print is not suppported for this document, as a problem occurred while testing for supported annotations.");
            log("Falling back to render based printing mechanism.");
            return false;
        }
    }

    /**
     * Only reached for non-empty annotation data, which is why the refusal message says that the
     * document has annotations.
     */
    public boolean isPrintWithEmbeddedAllowed() {
        if(config.isSet(jiDocumentConfig.PRINT_EMBEDDED_ANNOTATIONS)) {
            return true;
        }
        log("Embedded print with annotations has been turned off and this document contains annotations.");
        return false;
    }

    /**
     * Returns false only for a single-source PDF when PDF_PRINT_PASSTHROUGH_ONLY is set. For
     * example, "image/tiff" gives true, though isPDF still logs its not-a-PDF line as a side
     * effect.
     */
    public boolean isRenderSupported(String mimeType, jiDocumentDataSource documentDataSource) {
        if(documentDataSource.isMultiSource()) {
            return true;
        }
        if(!(isPDF(mimeType))) {
            // use render mechanism for non-PDF documents
            return true;
        } else if(config.isSet(jiDocumentConfig.PDF_PRINT_PASSTHROUGH_ONLY)) {
            // only use embedded/pass-though for PDF documents when requested
            return false;
        }
        return true;
    }

    /**
     * The comparison is exact and case-sensitive, so null or "application/PDF" is logged and
     * rejected.
     */
    private boolean isPDF (String mimetype) {
        if("application/pdf".equals(mimetype)) {
            return true;
        }

        log("Embedded print only supports PDF document types, this document is not a PDF.");
        return false;
    }

    private boolean isPrintWithPassThroughAllowed() {
        if(config.isSet(jiDocumentConfig.PDF_PRINT_PASSTHROUGH)) {
            return true;
        }
        log("Embedded print has been turned off.");
        return false;
    }

    /**
     * A single source passes only if its original mime type is PDF. A multi-source document with
     * no resource handler, or with a multipart handler but a null source, gives false.
     */
    private boolean isMultiSourceCompatible(jiDocumentDataSource documentSource, RenderInformation renderInfo) {
        ResourceHandler resourceHandler = renderInfo.getResourceHandler();
        
        if (!documentSource.isMultiSource()) {
            String mimeType = renderInfo.getOriginalMimeType();
            return isPDF(mimeType);
        }

        if(resourceHandler != null) {

            DocumentSourceIterable documentSourceIterable = new DocumentSourceIterable(resourceHandler);
            try {
                // Multipart documents pass when INTERNAL_PRINT_MIXED_EMBEDDED is set and at least
                // one part is a PDF. Non-multipart ones fall back to the original mime type.
                if (documentSourceIterable.isMultipart()) {
                    if(documentSource != null) {
                        boolean singlePDF = false;
                        for (LocalDocumentSource docSource : documentSourceIterable) {
                            String mimeType = docSource.getMimeType();

                            // The config flag is tested first, so isPDF, and its log line, runs
                            // only when the flag is set. The loop keeps going after a PDF is
                            // found, so every non-PDF part is logged.
                            if (config.isSet(jiDocumentConfig.INTERNAL_PRINT_MIXED_EMBEDDED) && isPDF(mimeType)) {
                                singlePDF = true;
                            }
                        }
                        return singlePDF;
                    }

                } else {
                    String mimeType = renderInfo.getOriginalMimeType();
                    return isPDF(mimeType);
                }
            } finally {
                // Release runs even after a return inside the try. A failure here is only logged,
                // so it cannot replace the computed result.
                try {
                    documentSourceIterable.releaseAllDocumentSources();
                } catch(Exception e1) {
                    logger.log("", e1);
                }
            }
        }

        return false;
    }

    private boolean isPrintOriginalSize(PrintSettings printSettings) {

        if(printSettings.getPrintOriginalSize()) {
            return true;
        }

        log("Embedded print only supports printing with 'Print Original Size' selected, it is not selected.");
        return false;
    }

    /**
     * Returns false at the first drawable annotation whose type is not in the supported list.
     * Non-drawable annotations never block, whatever their type. When parsing gives null, only the
     * literal "[EMPTY]" data counts as supported.
     */
    private boolean isAnnotationsSupported(String annotationData, final String parentId, final String userName, boolean isUserAdmin, final WorkerServlet requestHandlerFactory) throws IOException, AnnotationParseException {
        jiAnnotations annotations = getAnnotations(annotationData, parentId, userName, isUserAdmin, requestHandlerFactory);

        if(annotations != null) {
            List<Integer> supportedList = Arrays.asList(listSupportedAnnotationsOnPrint);

            for(int i=0; i<annotations.size(); i++) {
                final jiAnnotationItem annot = annotations.getAnnotationAt(i);
                if(!supportedList.contains(annot.getType()) && annot.isDrawableType()) {
                    // The line is built lazily by the generator. annot is final so the anonymous
                    // class can capture it.
                    logger.traceLog(new LogLineGenerator() {
                        @Override
                        public String generateLogLine() {
                            return "Document to be printed contains unsupported annotation types for embedded printing. Annotation Type: " + annot.getTypeId();
                        }
                    });
                    return false;
                }
            }
        } else {
            if("[EMPTY]".equals(annotationData)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Null data gives null without parsing. Otherwise the data is split into lines and parsed by a
     * new parser on each call, using the FILENET_SYSTEM value from the cached helper's document
     * config.
     */
    private jiAnnotations getAnnotations(String annotationData, String parentId, String userName, boolean isUserAdmin, WorkerServlet requestHandlerFactory) throws IOException, AnnotationParseException {
        jiAnnotations annotations = null;

        if(annotationData != null) {
            String[] annotationLines = jiUtil.convertToLines(annotationData);

            if(parseHelper == null) {
                parseHelper = new AnnotationParseHelper(parentId, config, userName, isUserAdmin, requestHandlerFactory);
            }

            jiAnnotationParser annotationParser = new jiAnnotationParser(parentId, parseHelper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), 
                    userName, isUserAdmin, parseHelper, null, new SimpleDateFormat());
            annotations = annotationParser.parseAnnotationLines(parseHelper, null, annotationLines, true, true, false, null, false);
        }

        return annotations;
    }

    /**
     * Empty data passes without consulting PRINT_EMBEDDED_ANNOTATIONS. Non-empty data needs that
     * flag and also needs every drawable type to be supported.
     */
    private boolean isAnnotationTypeSupported(String annotationData, final String parentId, final String userName, boolean isUserAdmin, final WorkerServlet requestHandlerFactory) throws IOException, AnnotationParseException{
        if(jiUtil.isEmpty(annotationData)) {
            return true;
        }

        if(!isPrintWithEmbeddedAllowed()) {
            return false;
        }

        if(!isAnnotationsSupported(annotationData, parentId, userName, isUserAdmin, requestHandlerFactory)){
            return false;
        }

        return true;
    }

    /**
     * Falls back to "UTF-8" when ANNOTATION_ENCODING is empty.
     */
    private String getEncoding() {
        String encoding = config.getStr(jiDocumentConfig.ANNOTATION_ENCODING);
        if(jiUtil.isEmpty(encoding)) {
            encoding = "UTF-8";
        }
        return encoding;
    }

    /**
     * Returns a flag for each page, true for non-PDF pages, but only when PDF and non-PDF pages
     * are both present. For example, pdf, tiff, pdf gives false, true, false, while pdf, pdf gives
     * null. Null input and an empty array also give null.
     */
    public boolean[] isArrayMixed(jiDocument.PageLocator[] pageLocators){

        if(pageLocators!=null){
            boolean[] isPageMixed = new boolean[pageLocators.length];
            boolean pdfExists = false;
            boolean nonPdfExists = false;
            for(int i=0;i<pageLocators.length;i++) {
                if ("application/pdf".equals(pageLocators[i].getMimetype())) {
                    isPageMixed[i] = false;
                    pdfExists = true;
                } else if (!"application/pdf".equals(pageLocators[i].getMimetype())) {
                    isPageMixed[i] = true;
                    nonPdfExists = true;
                }
            }
            if(nonPdfExists && pdfExists ){
                return isPageMixed;
            }
        }
        return null;
    }

    /**
     * Wraps the fixed message in a LogLineGenerator so that it reaches the trace logger the same
     * way as the lazily built lines.
     */
    private void log(final String msg) {
        logger.traceLog(new LogLineGenerator() {
            @Override
            public String generateLogLine() {
                return msg;
            }
        });
    }
}
