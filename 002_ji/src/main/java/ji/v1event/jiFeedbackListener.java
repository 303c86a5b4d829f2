/*
 * Callback contract for jiFeedbackEvent delivery. It also holds shared string constants shaped
 * like an HTTP header name and several MIME content types.
 */
package ji.v1event;

public interface jiFeedbackListener {
    public final static String FEEDBACK_TYPE = "X-Feedback-Type"; //$NON-NLS-1$
    public final static String VIEWONE_RESPONSE = "text/v1-response"; //$NON-NLS-1$
    public final static String VIEWONE_MULTIPART_RESPONSE = "text/v1-multipart-response"; //$NON-NLS-1$
    public final static String FEEDBACK_TYPE_SINGLE = "SingleLayerMulti"; //$NON-NLS-1$
	public final static String VIEWONE_STREAMER_MULTIPART_RESPONSE = "text/v1-streamer-multipart-response"; //$NON-NLS-1$

    void feedbackReceived(jiFeedbackEvent ev);
}
