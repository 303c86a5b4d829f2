package com.ibm.dv.server.info;

import ji.io.FeatureVersion;

/**
 * The current feature set: legacy features are off.
 */
public class FeatureVersionCurrent implements FeatureVersion
{
	/**
	 * Final, so no subclass of the current feature set can turn legacy features on.
	 */
	@Override
	public final boolean isLegacyFeatures()
	{
		return false;
	}
}
