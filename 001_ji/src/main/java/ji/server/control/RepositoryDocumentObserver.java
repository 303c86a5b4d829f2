package ji.server.control;

/**
 * Lets callers register listeners, including priority ones, and announce that a named document
 * changed. This interface fixes no notification order and no duplicate handling.
 */
public interface RepositoryDocumentObserver {
    /**
     * <p>
     * notifyListenersThatDocumentModifed.
     * </p>
     *
     * @param documentName a {@link java.lang.String} object.
     */
    void notifyListenersThatDocumentModifed(String documentName);

    /**
     * <p>
     * addListener.
     * </p>
     *
     * @param listener a {@link ji.server.control.RepositoryDocumentListener} object.
     */
    void addListener(RepositoryDocumentListener listener);

    /**
     * <p>
     * addPriorityListener.
     * </p>
     *
     * @param listener a {@link ji.server.control.RepositoryDocumentListener} object.
     */
    void addPriorityListener(RepositoryDocumentListener listener);

    /**
     * <p>
     * removeListener.
     * </p>
     *
     * @param listener a {@link ji.server.control.RepositoryDocumentListener} object.
     */
    void removeListener(RepositoryDocumentListener listener);

    /**
     * <p>
     * logState.
     * </p>
     *
     * @param method a {@link java.lang.String} object.
     */
    public void logState(String method);

}
