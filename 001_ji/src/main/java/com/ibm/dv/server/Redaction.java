package com.ibm.dv.server;

/**
 * Entry servlet of the redaction platform: runs the redaction and upload modules only (no
 * streamer), with standalone redaction as the default module.
 */
public class Redaction extends Platform
{
	private static final long serialVersionUID = -1573214986105563309L;

	/** Platform type of the redaction only platform. */
	public static final String REDACTION_PLATFORM = "Redaction";

	@Override
	protected String getDefaultPlatformType()
	{
		// Used only when the configuration sets no "platform"; subclasses replace it with their
		// own type.
		return REDACTION_PLATFORM;
	}
}
