package ji.annotate;

import ji.annotate.api.FileNetAnnotationDateProvider;

import valritor.util.jiFilenetProduct;

/**
 * Based on the filenet system properties, it determines the annotation translator for filenet Content Engine.
 *
 */
public class AnnotateTranslatorFileNetFactory {
    
    /**
     * If the filenet system is ce then it returns CEAnnotateTranslatorFileNet
     * @param parentId
     * @param helper
     * @param fileNetSystem
     * @param dateProvider
     * @param annotationTextFormat
     * @param isAllTextRubberband
     * @return AnnotateTranslatorFileNet
     */
    public static final AnnotateTranslatorFileNet get(String parentId,
            jiAnnotationParseHelper helper, int fileNetSystem, FileNetAnnotationDateProvider dateProvider, AnnotationTextFormat annotationTextFormat, boolean isAllTextRubberband) {

        // Content Engine systems get the CE translator subclass; any other system gets the base
        // translator.
        if( jiFilenetProduct.isFilenetCESystem( true , fileNetSystem )) {
            return new CEAnnotateTranslatorFileNet(parentId, helper, fileNetSystem, dateProvider, annotationTextFormat, isAllTextRubberband );
        }

        return new AnnotateTranslatorFileNet(parentId, helper, fileNetSystem, dateProvider, annotationTextFormat, isAllTextRubberband );
    }
    
}
