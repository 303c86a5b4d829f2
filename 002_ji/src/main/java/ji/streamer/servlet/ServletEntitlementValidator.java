package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;

import java.util.HashMap;
import java.util.Map;

import ji.io.Entitlement;
import ji.net.jiInvalidClientRequestException;

import valritor.logging.jiLogManager;

public class ServletEntitlementValidator implements EntitlementValidator {

    private final Map<String, Entitlement> entitlementLookup;
    private final String parentId;
    private final String servletName;
    
    public ServletEntitlementValidator (String parentId, String servletName, LicenseProvider licenseProvider) throws jiInvalidServerLicenseException {

        this.parentId = parentId;
        this.servletName = servletName;
        this.entitlementLookup = new HashMap<String, Entitlement>();

        loadLicenses(licenseProvider);
    }

    @Override
    public LicenseProvider.LicenseType getLicenseType(LicensedClientRequest licRequest) throws jiInvalidClientRequestException {
      //Use the license type from the license client type
      return licRequest.getLicenseType();
    }

    /**
     * Returns the entitlement that can be used to make sure a feature is enabled
     * 
     * @param licRequest request object that manages the license of this request
     * @return an Entitlement object
     * @throws jiInvalidClientRequestException 
     *            Thrown when the ClientRequest is not valid
     */
    @Override
    public Entitlement getLicense(LicensedClientRequest licRequest) throws jiInvalidClientRequestException {
        //Use the license type from the license client type
        LicenseProvider.LicenseType type = getLicenseType(licRequest);

        if (type == null) {
            throw new jiInvalidClientRequestException(parentId, 1940, new String[] { servletName },
                    "Client type for request could not be identified for " + servletName);
        }

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SERVER)) {
            jiLogManager.logText(parentId, "Using ViewONE " + type.getFriendlyLicenseName() + " License");            
        }

        // Looked up by internal license name, which is the key used by loadLicenses.
        Entitlement lic = entitlementLookup.get(type.getLicenseName());
        // A known client type whose license failed to load ends up here, with the same message id
        // as an unknown type.
        if (lic == null) {
            throw new jiInvalidClientRequestException(parentId, 1940, new String[] { servletName },
                    "Entitlement for request could not be identified for " + servletName);
        }

        return lic;
    }

    /**
     * Validates that the entitlement object passed in supplies the
     * functionality required.
     * 
     * @param lic an Entitlement object
     * @param type one of the server license types
     * @param licRequest object that manages the license of this request
     * @throws jiInvalidClientRequestException 
     *            Thrown when the request is not valid  
     * @throws jiInvalidServerLicenseException 
     *            Thrown when the server does not have a valid license     
     */
    @Override
    public void validateLicenseForRequest(Entitlement lic, LicenseProvider.LicenseType type, LicensedClientRequest licRequest)
            throws jiInvalidServerLicenseException, jiInvalidClientRequestException {
            if (lic != null) {
                String error = lic.getServerError(parentId);
                // A license counts as invalid if it reports a server error or is not licensed; a
                // null error then shows as "null" in the message.
                if (error != null || lic.isLicensed() == false) {
                    String message = "The license is invalid for this request. "  + error;  
                    throw new jiInvalidServerLicenseException(message );
                }
            } else {
                throw new jiInvalidServerLicenseException("The license is not initialized.");
            }
        }
    
    /**
     * Method used to laod and check the licenses.
     * 
     * @param licenseProvider
     * @throws jiInvalidServerLicenseException
     */
    protected void loadLicenses(LicenseProvider licenseProvider) throws jiInvalidServerLicenseException {
        // Loads only when the map is empty, so a repeated call on a populated validator does
        // nothing.
        if (entitlementLookup.size() == 0) {
            int numActiveLicenses = 0;
            LicenseProvider.BuiltinLicenseType[] viewOneLicenseTypes = LicenseProvider.BuiltinLicenseType.values();

            for (LicenseProvider.LicenseType viewOneLicenseType : viewOneLicenseTypes) {
                String internalLicenseName = viewOneLicenseType.getLicenseName();
                if(!entitlementLookup.containsKey(internalLicenseName)) {
                    try {
                        Entitlement entitlement = licenseProvider.getLicense(viewOneLicenseType);
                        if (entitlement != null) {
                            entitlementLookup.put(internalLicenseName, entitlement);
                            if(internalLicenseName != null){
                                numActiveLicenses++;
                            }
                        }
                    } catch (Exception e) {
                        /*No valid license for this type of license */
                    }
                }
            }

            // Construction fails only when not a single builtin type produced an entitlement.
            if (numActiveLicenses == 0) {
                throw new jiInvalidServerLicenseException("No valid license on server (server or virtual)");
            }
        }
    }

}
