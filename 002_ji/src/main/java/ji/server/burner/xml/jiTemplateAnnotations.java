/*
 * Annotations reference whose optional type attribute is limited to viewone or filenet. setType
 * ignores any other value, including null, which leaves an earlier type in place; the two
 * is-methods compare that attribute.
 */
package ji.server.burner.xml;

/**
 * Represents a reference to annotations
 */
public class jiTemplateAnnotations extends jiDocumentRef {

    public static final String TAGNAME = "annotations";
    public static final String VIEWONE = "viewone";
    public static final String FILENET = "filenet";
    private static final long serialVersionUID = -5964230870156487007L;
    
    public jiTemplateAnnotations() {
        super(TAGNAME);
    }
    
    public void setType(String type) {
        if(VIEWONE.equals(type) ||
           FILENET.equals(type)) {
            addAttribute("type", type);
        }
    }
    
    public boolean isFilenet() {
        return FILENET.equals(getAttribute("type"));
    }
    
    public boolean isViewone() {
        return VIEWONE.equals(getAttribute("type"));
    }
}
