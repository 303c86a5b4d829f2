/*
 * File-backed document source that reports itself as an error page and exposes its filename.
 */
package ji.document.datasource;

public class ErrorFileLocalDocumentSource extends FileLocalDocumentSource {

    public ErrorFileLocalDocumentSource(String filename) {
        super(filename);
    }

    @Override
    public boolean isErrorPage() {
        return true;
    }
    
    public String getErrorFileName(){
        return file;
    }
}
