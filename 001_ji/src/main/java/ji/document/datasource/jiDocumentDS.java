package ji.document.datasource;

/**
 * Maps a document's original source to its annotation file name.
 */
public interface jiDocumentDS {
    /**
     * createIfNull asks for a name to be produced when none exists yet.
     */
    public String getAnnotFilename(String originalSource, boolean createIfNull);
}
