package ji.net;

/**
 * Interface for async URL hosts to receive responses
 *
 */
public interface URLCallback {

    /**
     * Called once a response arrives; requestId tells concurrent requests apart.
     */
    void onResponseReceived(int responseCode, String requestId);

    void onError(String error);
}
