package com.ibm.dv.server;

/**
 * Entry servlet of the FileNet redaction platform: the redaction modules only, no streamer.
 */
public class FileNETRedaction extends Redaction
{
	private static final long serialVersionUID = 6915842305547402531L;

	/** Platform type of the FileNet redaction platform. */
	public static final String FILENET_REDACTION_PLATFORM = "FileNET_Redaction";

	/**
	 * Only the default changes; a "platform" value in the configuration still takes precedence.
	 */
	@Override
	protected String getDefaultPlatformType()
	{
		return FILENET_REDACTION_PLATFORM;
	}
}
