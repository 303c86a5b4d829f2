package ji.streamer.servlet;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

/**
 * Provider of interruption mechanism
 *
 */
public interface ProcessInterruptProvider {

	/**
	 * Interrupt calling process if required.
	 * @throws CancellationException if thread was interrupted
	 * @throws TimeoutException if time allocated for calling process has exceeded.
	 */
	void interruptIfRequired() throws CancellationException, TimeoutException;

}
