package ji.server.request;

import java.io.IOException;

import ji.util.ServiceException;

/*
 * This class is used to signal from the PayLoadSizeCountingInputStream
 * that the request payload size has exceeded the specified limit.
 */
public class PayLoadSizeException extends IOException {

	private static final long serialVersionUID = 6456401815197336625L;

	/**
	 * The ServiceException is carried as the cause; being an IOException lets it pass through
	 * stream and reader code that only declares IOException.
	 */
	public PayLoadSizeException(ServiceException serviceException) {
		super(serviceException);
	}

}
