package ji.server.platform;

import com.ibm.dv.server.LicenseProvider;

/**
 * <p>
 *   interface something that is able to use a license provider.
 * </p>
 */
public interface RequiresLicenseProvider
{
  /**
   * Set the license provider
   *
   * @param licenseProvider The license provider to set
   */
  public void setLicenseProvider(LicenseProvider licenseProvider);
}
