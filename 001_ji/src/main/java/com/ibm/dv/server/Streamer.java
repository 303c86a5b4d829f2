package com.ibm.dv.server;

/**
 * Entry servlet of the streamer platform: the document streamer is the default and only module.
 */
public class Streamer extends Platform
{
	private static final long serialVersionUID = -4685093314582297719L;

	/** Platform type of the streamer only platform. */
	public static final String STREAMER_PLATFORM = "Streamer";

	@Override
	protected String getDefaultPlatformType()
	{
		// This is only the default; a "platform" value in the configuration overrides it.
		return STREAMER_PLATFORM;
	}
}
