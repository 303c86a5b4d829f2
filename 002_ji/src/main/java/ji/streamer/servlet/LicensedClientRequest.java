package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;

/**
 * Implemented by requests that need an entitlement check before they are served.
 */
public interface LicensedClientRequest {
	/**
	 * Get the type of license required for this client request.
	 * 
	 * @return
	 * 		The type of license needed
	 */
	public LicenseProvider.LicenseType getLicenseType();
}
