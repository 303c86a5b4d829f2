package com.ibm.dv.server.cache;

import java.io.Serializable;

/**
 * @see ResourceKey 
 */
public interface SafeStringKey extends Serializable {
	/**
	 * A string representation of the resource key that is suitable for use in filenames
	 * and identifies the resource based on the resource key.
	 */ 
	public String getSafeStringKey();
}
