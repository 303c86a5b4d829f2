package ji.document.datasource;

/**
 * A {@link LocalDocumentSource} that is backed by a file.
 */
public interface FileBasedDocumentSource extends LocalDocumentSource {

    /**
     * File name in the form native code expects.
     */
    String getFilenameForNative();

    /**
     * File name in the form script code expects.
     */
    String getFilenameForJavascript();

    String getFileDocumentSourceFilename();

}
