package ji.info;

import ji.io.Entitlement;

public class LicenseInfoImpl implements LicenseInfo
{
  private Entitlement.EntitlementModule type;
  private boolean expired;
  private String installed;
  private boolean licensed;
  private String startDate;
  private String endDate;

  /**
   * A new module starts unlicensed, with unknown install state, which isInstalled treats as
   * installed.
   */
  public LicenseInfoImpl( Entitlement.EntitlementModule modType )
  {
    type = modType;
    installed = null;
    licensed = false;
    expired = false;
  }

  /**
   *  Returns true if the module is licensed; otherwise returns false.
   */
  @Override
  public boolean isLicensed()
  {
    return licensed;
  }

  public void setLicensed( boolean lic )
  {
    licensed = lic;
  }

  /**
   * Always returns false; the flag set by setLicenseExpired is never read here.
   */
  public boolean isLicenseExpired()
  {
    return false;
  }

  public void setLicenseExpired( boolean exp )
  {
    expired = exp;
  }

  public void setStartDate( String date )
  {
    startDate = date;
  }

  public String getStartDate()
  {
    return startDate;
  }
  
  public void setEndDate( String date )
  {
    endDate = date;
  }
  
  @Override
  public String getEndDate()
  {
    return endDate;
  }

  @Override
  public Entitlement.EntitlementModule getType()
  {
    return type;
  }

  /**
   * Either "n" if not installed, "t" if the module is trial only,
   * or null (or <empty>) if not known.
   */
  public void setInstalled( String install )
  {
    installed = install;
  }

  /**
   * if installed or null string field is not set return <code>true</code> otherwise return <code>false</code>
   */
  @Override
  public boolean isInstalled()
  {
    // Any value other than "n", including null, empty and "t", counts as installed.
    return ( installed == null || !"n".equals( installed ) );
  }

  /**
   *  if the module is marked as trial ("t") return <code>true</code> otherwise return <code>false</code>
   */
  @Override
  public boolean isTrial()
  {
    // Only the exact value "t" marks a trial; a trial module also counts as installed.
    return ( installed != null && "t".equals( installed ) );
  }
}
