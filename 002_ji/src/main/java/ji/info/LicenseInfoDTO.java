package ji.info;

import ji.util.jiUtil;

/**
 * Data transfer object for {@link ji.info.LicenseInfo}.
 */
public class LicenseInfoDTO {
    protected String licenseCode;
    protected String endDate;
    protected String installed;

    /**
     * create info dto
     *  @param pLicCode    the type of license
     * @param pEnd the end date
     */
    LicenseInfoDTO( String pLicCode, String pEnd ){
        licenseCode  = pLicCode;
        // An empty end date is stored as null so callers only need one check for an undated
        // license.
        if( jiUtil.isEmpty( pEnd ) ){
            this.endDate = null;
        }else {
            this.endDate = pEnd;
        }
        // Null means installed; only setNotInstalled changes it, to "n".
        installed = null;
    }

    /**
     * Get the type of license module.
     * @return the type of license
     */
    public String getType(){
        return licenseCode;
    }

    /**
     * Get the expiration date of this license.
     * @return the date this license will expire, or null if it isn't a dated license
     */
    public String getEnd(){
        return endDate;
    }

    /**
     * Set this license as not installed
     */
    public void setNotInstalled(){
        installed = "n"; //$NON-NLS-1$
    }

    /**
     *  if installed a null string is returned otherwise "n" is returned.
     */
    public String isInstalled(){
        // Returns a string, not a boolean: null when installed, "n" when not.
        return installed;
    }
}
