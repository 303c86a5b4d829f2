/*
 * Template element holding a name, an optional preview document reference and an optional
 * annotations reference. The add methods build each reference from a source path and attach it as
 * a child, and isSet reports whether annotations exist. Equality uses a key built from the two
 * references' src attributes, not the name.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.type.jiXMLDataNode;

public class jiTemplate extends jiXMLDataNode {
    
    private static final long serialVersionUID = -8667227051623697017L;
    
    public static final String TAGNAME = "template";

    private static final Object[][] classArgs = 
	{
        { "name", new jiNameNode().getClass() },
        { jiPreviewDocument.TAGNAME, new jiPreviewDocument().getClass() },
        { jiTemplateAnnotations.TAGNAME, new jiTemplateAnnotations().getClass() },
	};

    public static final String NAME = "name";
    
    public jiTemplate()
    {
	    super(TAGNAME);
	    setTagClasses(classArgs);
    }
    
    public void addPreviewDoc(String src) {
        jiPreviewDocument docRef = new jiPreviewDocument();
        docRef.setSource(src);
        addNode(docRef);
    }
    
    /**
     * setType drops types other than viewone or filenet, so the annotations child can be added
     * without a type attribute.
     */
    public void addAnnotations(String src, String type) {
        jiTemplateAnnotations docRef = new jiTemplateAnnotations();
        docRef.setSource(src);
        docRef.setType(type);
        addNode(docRef);
        
    }

	public boolean equals(Object obj) {
        boolean isEqual = false;
        if(obj instanceof jiTemplate)
        {
        	jiTemplate other = (jiTemplate) obj ;
        	
        	isEqual = createId(this).equals(createId(other));
        }
        
        return isEqual;
    }

    public boolean isSet() {
        return isNodePresent(jiTemplateAnnotations.TAGNAME);
    }
    
    /**
     * Concatenates the annotations src and then the preview src, skipping any absent reference.
     * Annotations a.xml with no preview give "a.xml"; a template with neither gives an empty key,
     * so two such templates are equal.
     */
    private String createId(jiTemplate t) {
    	String id = "";
    	jiDocumentRef docRef =  (jiDocumentRef)t.getNode(jiTemplateAnnotations.TAGNAME);
    	if (docRef != null)
    	{
    		id += docRef.getAttribute("src");    	
    	}
    	
    	docRef =  (jiDocumentRef)t.getNode(jiPreviewDocument.TAGNAME);
    	if (docRef != null)
    	{
    		id += docRef.getAttribute("src");    	
    	}    	
    	
    	return id; 	
    }
    
}
