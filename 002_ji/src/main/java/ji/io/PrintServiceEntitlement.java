package ji.io;

import ji.info.LicenseInfo;

/**
 * Entitlement for licensing the Print Service. It always reports the
 * Print Service as licensed and pro.
 */
public class PrintServiceEntitlement implements Entitlement{

    /**
     * Fixed values reported for every caller; the end date is always empty.
     */
    private final String LICENSE_NUMBER = "1000";
    private final String START_DATE = "September 1, 2017";
    private final String END_DATE = "";

    /**
     * Never a trial, so trial-only paths are not taken for this entitlement.
     */
    @Override
    public boolean isTrialLicense() {
        return false;
    }

    @Override
    public String getLicenseEndDate() {
        return END_DATE;
    }

    @Override
    public String getLicenseNumber() {
        return LICENSE_NUMBER;
    }

    @Override
    public String getCompany() {
        return "";
    }

    @Override
    public String getCountry() {
        return "";
    }

    @Override
    public boolean isSupport() {
        return false;
    }

    @Override
    public boolean isPro() {
        return true;
    }

    /**
     * Every module is reported as licensed, installed and not a trial, whatever key is passed.
     */
    @Override
    public LicenseInfo getLicensedModuleInfo(EntitlementModule moduleKey) {
        // A new object is built on each call, tied to the requested module key.
        return new LicenseInfo() {
            @Override
            public boolean isLicensed() {
                return true;
            }

            @Override
            public String getEndDate() {
                return "";
            }

            @Override
            public EntitlementModule getType() {
                return moduleKey;
            }

            @Override
            public boolean isInstalled() {
                return true;
            }

            @Override
            public boolean isTrial() {
                return false;
            }
        };
    }

    public boolean isLicenseExpired() {
        return false;
    }

    /**
     * Always reports the same fixed license type code.
     */
    public int getLicenseType() {
        return 8;
    }

    /**
     * All rebrand values are null, so callers must handle null as "no rebrand".
     */
    public String getRebrandCertificate() {
        return null;
    }

    @Override
    public String getRebrandWebsite() {
        return null;
    }

    @Override
    public String getRebrandEmail() {
        return null;
    }

    @Override
    public String getRebrandCompany() {
        return null;
    }

    @Override
    public String getRebrandProduct() {
        return null;
    }

    @Override
    public boolean isRebrandAllowIgnorePro() {
        return false;
    }

    @Override
    public String getContact() {
        return null;
    }

    @Override
    public boolean isTestBuild() {
        return false;
    }

    @Override
    public boolean isLicensed() {
        return true;
    }

    @Override
    public String getStartDate(EntitlementModule module) {
        return START_DATE;
    }

    @Override
    public String getEndDate(EntitlementModule module) {
        return END_DATE;
    }

    /**
     * Does nothing; blocking has no effect on this entitlement.
     */
    @Override
    public void blockLicense(Module d) {

    }

    @Override
    public String getServerError(String error) {
        return null;
    }

    /**
     * Every module is reported as available.
     */
    @Override
    public boolean isModuleLicenseAvailable(Module moduleKey) {
       return true;
    }

	@Override
	public boolean isLegacyFeatures() {
		return false;
	}
}
