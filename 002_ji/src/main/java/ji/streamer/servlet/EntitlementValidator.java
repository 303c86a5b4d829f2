package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;

import ji.io.Entitlement;
import ji.net.jiInvalidClientRequestException;

/**
 * This is used to validate a client request against the supported client entitlements.
 *<p>
 *  See {@link LicenseProvider.LicenseType}.
 * 
 */
public interface EntitlementValidator {

	/**
	 * 
	 * Determines the LicenseType of the request
	 * 
	 * @param request The request
	 * 
	 * @return The license type for the request
	 * 
	 * @throws jiInvalidClientRequestException if the request type is not
	 * determined
	 */
	public LicenseProvider.LicenseType getLicenseType( LicensedClientRequest request ) throws jiInvalidClientRequestException;
	
	/**
	 * Get the license for the request
	 * @param request 
	 * @return the license
	 * @throws jiInvalidClientRequestException when cannot determine what license the request requires
	 */
	public Entitlement getLicense( LicensedClientRequest request ) throws jiInvalidClientRequestException;

	/**
	 * Checks whether the type of request for which a
	 * license is needed is allowed with the license provided.
	 * 
	 * @param license
	 * @param requiredLicenseType
	 * @param request
	 * @throws jiInvalidServerLicenseException
	 * @throws jiInvalidClientRequestException
	 */
	public void validateLicenseForRequest(Entitlement license, LicenseProvider.LicenseType requiredLicenseType, LicensedClientRequest request) throws jiInvalidServerLicenseException, jiInvalidClientRequestException;
	
}
