package com.ibm.dv.server;

import ji.io.FeatureVersion;
import ji.res.jiVersionUtils;

/**
 * Utility class for getting server version number information.
 */
public class ServerVersionUtils {

    /**
     * Returns the internal version info.
     */
    public static final String getInternalVersionNumber()
    {
      // The internal version number is stored on every entitlement built by EntitlementUtil.
      return jiVersionUtils.getCodeVersionNoNull("internal", true);
    }


    /**
     * Returns the user display version info.
     */
    public static final String getUserDisplayVersion(FeatureVersion expectedVersion)
    {
      // The expected version argument is not used; the result is always the "internal" display
      // version.
      return jiVersionUtils.getUserDisplayVersion("internal", true);
    }
    
    /**
     * Returns the full user display version info.
     */
    public static final String getFullUserDisplayVersion(FeatureVersion expectedVersion)
    {
      return jiVersionUtils.getFullUserDisplayVersion("internal", true);
    }
}
