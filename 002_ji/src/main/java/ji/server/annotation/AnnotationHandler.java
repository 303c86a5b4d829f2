package ji.server.annotation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles saving annotations to a document given the annotations and the document. 
 *
 */
public interface AnnotationHandler {
	
    /**
     * Key name constant shared by handler implementations.
     */
    public static String burnSpec1 = "burnSpec1";
    
	/**
	 * Writes the document with its annotations to outputStream. When burn is true, annotations are
	 * burned into the output.
	 */
	public void saveAnnotations(boolean burn, InputStream documentInputStream, OutputStream outputStream, String type, String extraParams, boolean isTiff) throws IOException;
}
