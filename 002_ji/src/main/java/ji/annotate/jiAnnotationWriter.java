/*
 * Output target for annotations: a head, key/value properties, a foot, metadata and resolution.
 */
package ji.annotate;

public interface jiAnnotationWriter {
    void writeAnnotHead(String string);
    void writeAnnotProperty(String key, String val);
    void writeAnnotFoot();
    void writeAnnotMeta(String encoding);
    void writeResolution(double dblXResolutionm, double dblYResolution);
}
