package ji.net;

/**
 * Callbacks used by server communication objects to report status, feedback and data
 */
public interface jiServerClient
{
	public boolean isRequestCancelled();

	public boolean isLogging();

	public void log(String message);

	/**
	 * statusType chooses the event kind; remove and isRetrievalMsg are handed to the client, which
	 * decides what they mean.
	 */
	public void setStatus(int statusType, String status, int percentage, boolean remove, boolean isRetrievalMsg);

	/**
	 * Fire a protocol/component specific feedback message to any listener(s)
	 * @param feedbackType The component specific message type number.
	 * @param percent The percent complete of this operation
	 * @param msg The status message to put out
	 */
	public void fireFeedback(final int feedbackType, final int percent, final String msg);

	/**
	 * Notify that input is requested from the stream and provide a prompt
	 * @param prompt The input prompt
	 */
	public void setInputRequest(final String prompt);

	/**
	 * Receives named values from the stream, such as a page count, with the value passed as text.
	 */
	public void handleData(final String name, final String value);

}
