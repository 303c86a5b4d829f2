package ji.filter;

/**
 * Supplies writable document sources for content written to the local file system during decoding.
 */
public interface WritableLocalDocumentSourceFactory {

    /**
     * @return WritableDocumentSource temporary document source.
     */
    WritableDocumentSource getWritableLocalDocument();
}
