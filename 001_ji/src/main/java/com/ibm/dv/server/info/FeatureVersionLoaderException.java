package com.ibm.dv.server.info;

/**
 * Thrown when the feature version in use cannot be loaded.
 */
public class FeatureVersionLoaderException extends Exception
{
	private static final long serialVersionUID = -5210837462210398721L;

	/**
	 * Checked, so every caller of FeatureVersionFactory.get must handle a failed lookup.
	 */
	public FeatureVersionLoaderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
