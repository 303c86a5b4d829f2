package ji.toolkit;

import java.util.Map;

import ji.io.Entitlement;

/**
 * Thin wrapper around configuration elements for the Toolkit
 */
public interface jiToolkitDefaults
{
	public String getCachePath();
	/**
	 * May return null; ToolkitApiConfig does, and leaves resource resolution to ToolkitApi.
	 */
	public String getResPath();
	public int getThumbWidth();
	public Map<String, String> getDocConfig();
	public void checkLicense(Entitlement v1Handler) throws Exception;

}
