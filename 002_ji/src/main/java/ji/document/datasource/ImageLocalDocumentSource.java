/*
 * A file source for the relative path "Import", with default options.
 */
package ji.document.datasource;

public class ImageLocalDocumentSource extends FileLocalDocumentSource {
	
	public ImageLocalDocumentSource(){
		super("Import");
	}
}
