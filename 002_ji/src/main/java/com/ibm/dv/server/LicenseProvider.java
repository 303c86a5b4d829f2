package com.ibm.dv.server;

import javax.servlet.ServletContext;

import ji.io.Entitlement;
import ji.io.FeatureVersion;
import ji.io.PrintServiceEntitlement;
import ji.streamer.servlet.jiInvalidServerLicenseException;

/**
 * Interface for a provider of License files.
 */
public interface LicenseProvider {
    /**
     * Get the {@link Entitlement} of the given license type.
     * @param license the license type you want
     */
	public Entitlement getLicense(LicenseType license) throws jiInvalidServerLicenseException;
	
  /**
   * The built-in license types.
   */
	public static enum BuiltinLicenseType implements LicenseType
	{
	  /**
	   * The license name is the file name searched for in each license location.
	   */
	  PRO_SERVER("lic-server.v1", "Pro Server"),
	  VIRTUAL("lic-server-virtual.v1", "Virtual Server"),
	  /**
	   * PRINT has no license file; createLicense builds its entitlement directly without searching
	   * any path.
	   */
	  PRINT(null, "Print API")
	  ;
	  
	  private final String licenseName;
	  private final String friendlyName;
	  BuiltinLicenseType(String licenseName, String friendlyName) {
	    this.licenseName = licenseName;
	    this.friendlyName = friendlyName;
	  }

    @Override
    public String getFriendlyLicenseName()
    {
      return this.friendlyName;
    }

    @Override
    public String getLicenseName()
    {
      return this.licenseName;
    }

    @Override
    public LicenseType getBaseLicenseType()
    {
      // Built-in types never derive from another type.
      return null;
    }

		@Override
		public Entitlement createLicense(String logName, String licensePath, FeatureVersion expectedFeatureVersion, String userId,
				ServletContext servletContext) throws jiInvalidServerLicenseException
		{
			// Only PRINT skips the file-based lookup; every other constant goes through
			// EntitlementUtil with its own file name.
			switch(this)
			{
			case PRINT:
				return new PrintServiceEntitlement();
			default:
				return com.ibm.dv.server.EntitlementUtil.createLicense(getLicenseName(),
						licensePath, expectedFeatureVersion, logName, userId, servletContext);
			}
		}
	  
	  
	}
	
	/**
	 * This interface defines a license type.  User can extend this to define additional license types.
	 */
	public static interface LicenseType
	{
	  /**
	   * May be null for types that need no license file, as with PRINT.
	   */
	  public String getLicenseName();
	  public String getFriendlyLicenseName();
	  public LicenseType getBaseLicenseType();
	  
	  /**
	   * Creates the license of the given version.
	   *
	   * @param logName - the id used for logging
	   * @param licensePath - string representing path where to look for these licenses
	   * @param expectedFeatureVersion - the FeatureVersion the created license should enforce
	   * @param userId - a user display name for this license
	   * @param servletContext - used to resolve the configuration path
	   * @return an Entitlement object
	   * @throws ji.streamer.servlet.jiInvalidServerLicenseException, if the entitlement is invalid
	   */
	  public Entitlement createLicense(String logName, String licensePath, FeatureVersion expectedFeatureVersion, String userId,
	      ServletContext servletContext) throws jiInvalidServerLicenseException;
	}
	 
    
}
