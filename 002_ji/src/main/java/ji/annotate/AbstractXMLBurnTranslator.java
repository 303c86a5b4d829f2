/*
 * Base for burn translators that holds the document config, the annotation set and the parent id,
 * which is read from the config once at construction for subclasses to use.
 */
package ji.annotate;

import ji.document.jiDocumentConfig;

public abstract class AbstractXMLBurnTranslator implements jiBurnTranslator {

    protected final String parentId;
    protected final jiDocumentConfig config;
    protected final ji.annotate.api.jiAnnotations annotations;
    protected static final String XML_ENCODING = "UTF-8";

    protected AbstractXMLBurnTranslator(jiDocumentConfig config, ji.annotate.api.jiAnnotations annotations) {
        this.config = config;
        this.annotations = annotations;
        this.parentId = config.getParentId();
    }

}
