package ji.streamer.servlet;

import java.io.IOException;
import java.io.Serializable;

/**
 * Identifies one worker of a WorkerServlet. It is kept in the HTTP session under getId(), so it
 * must stay serializable.
 */
public interface WorkerThreadId extends Serializable
{
	/**
	 * @return the unique id, used as key of the running threads and of the session attribute.
	 */
	String getId();

	/**
	 * @return the running number that makes the id unique.
	 */
	long getIdNumber();

	/**
	 * Removes the worker from its controller.
	 * @throws IOException the controller failed to expire the worker.
	 */
	void expire() throws IOException;
}
