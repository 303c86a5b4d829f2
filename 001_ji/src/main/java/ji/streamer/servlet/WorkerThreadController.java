package ji.streamer.servlet;

import java.io.IOException;

/**
 * Owner of worker threads, asked to drop a worker when its id expires.
 */
public interface WorkerThreadController
{
	/**
	 * Removes the worker with the given id from the running threads.
	 * @param id The worker id.
	 * @throws IOException the worker could not be removed.
	 */
	void expireThread(WorkerThreadId id) throws IOException;
}
