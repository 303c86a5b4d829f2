/*
 * Callback taking any number of ids of modified documents.
 */
package ji.server.control;

public interface RepositoryDocumentListener {
    void documentModified(String ... id);
}
