package ji.info;

import ji.io.Entitlement;

/**
 * License state for one entitlement module, as returned by Entitlement.getLicensedModuleInfo.
 */
public interface LicenseInfo {
    boolean isLicensed();

    String getEndDate();

    Entitlement.EntitlementModule getType();

    boolean isInstalled();

    boolean isTrial();
}
