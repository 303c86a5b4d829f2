/*
 * Implements FeatureVersion so that isLegacyFeatures always reports true.
 */
package com.ibm.dv.server.info;

import ji.io.FeatureVersion;

public class FeatureVersionLegacy implements FeatureVersion {

	@Override
	public final boolean isLegacyFeatures() {
		return true;
	}

}
