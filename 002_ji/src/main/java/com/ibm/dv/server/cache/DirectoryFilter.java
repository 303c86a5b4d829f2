/*
 * Accepts only non-null paths that exist as directories.
 */
package com.ibm.dv.server.cache;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter {

	public boolean accept(File pathname) {
		return (pathname != null && pathname.isDirectory() );
	}

}
