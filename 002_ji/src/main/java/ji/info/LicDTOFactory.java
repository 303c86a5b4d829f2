/*
 * Copies an entitlement into a jiLicDTO. General license fields are copied first, with start and
 * end dates taken from the VIEWER module. Then one LicenseInfoDTO is added for each module that is
 * licensed, has a type and has a non-null short code. Modules that are licensed but not installed
 * are flagged on their DTO.
 */
package ji.info;

import ji.io.Entitlement;

/**
 * class to produce LicenseDTO
 */
public class LicDTOFactory {

    /**
     *  static method that produces a LicenseDTO
     */
    public static jiLicDTO produceLicenseDTO( String fnRealConstructor, Entitlement licenseInstance ){
        jiLicDTO ret = new jiLicDTO( licenseInstance.getLicenseNumber() );

        ret.setTrial( licenseInstance.isTrialLicense() );
        // License-wide start and end dates are read from the VIEWER module's info.
        ret.setStartDate( licenseInstance.getStartDate( Entitlement.Module.VIEWER ) );
        ret.setEndDate( licenseInstance.getEndDate( Entitlement.Module.VIEWER ) );
        ret.setCountry( licenseInstance.getCountry() );
        ret.setCompany( licenseInstance.getCompany() );
        ret.setContact( licenseInstance.getContact() );
        ret.setRebrandCompany( licenseInstance.getRebrandCompany() );
        ret.setRebrandProduct( licenseInstance.getRebrandProduct() );
        ret.setRebrandEmail( licenseInstance.getRebrandEmail() );
        ret.setRebrandWebSite( licenseInstance.getRebrandWebsite() );
        ret.setRebrandAllowIgnorePro( licenseInstance.isRebrandAllowIgnorePro() );
        ret.setTestBuild( licenseInstance.isTestBuild() );
        ret.setLegacyFeatures( licenseInstance.isLegacyFeatures() );


        LicenseInfoDTO modinf;


        for(int iModCount = 0, imLimit = Entitlement.Module.values().length; iModCount < imLimit; iModCount++){
            LicenseInfo mod;


            mod = licenseInstance.getLicensedModuleInfo( Entitlement.Module.values() [ iModCount ] );

            if (mod == null || !mod.isLicensed()) {
                continue; //if the module info is null or the module is not licensed continue;
            }

            Entitlement.EntitlementModule typ = mod.getType();

            if(typ != null){
                // An empty end date is stored as null by the DTO constructor.
                modinf = new LicenseInfoDTO( typ.getShortCode(), mod.getEndDate() );

                // Installed modules keep a null installed field; only those reported not installed
                // are marked "n".
                if(!mod.isInstalled()){
                    modinf.setNotInstalled();
                }

                // A module whose type has a null short code is left out of the DTO.
                if(modinf.getType() != null){
                    ret.addModule( modinf );
                }
            }
        }// end for

        return ret;
    }
}
