/*
 * Enumerates three annotation text formats; FileNet translators receive one through their
 * constructor.
 */
package ji.annotate;

public enum AnnotationTextFormat
{
    UNICODE_XML_ESCAPED,

    XML_ESCAPED,

   NONE;

    private AnnotationTextFormat() {}
}
