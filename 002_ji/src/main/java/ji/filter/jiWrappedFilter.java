package ji.filter;

import ji.logging.jiLogger;

/**
 * @exclude
 */
public interface jiWrappedFilter extends jiFilter{

	/**
	 * Set the filter message provider.
	 * 
	 * @param messages
	 */
	public void setMessageProvider(final jiFilterMessageProvider messages);
	
	/**
	 * Set the module logger.
	 * 
	 * @param logger
	 */
	public void setLogger(final jiLogger logger);

}
