/*
 * Maps a filename to a container type by substring search, defaulting to EML for null, overlong or
 * unmatched names.
 */
package com.ibm.dv.email;

import java.util.Locale;

public enum ContainerType {
	MSG, EML, MHT;
	
	
	public static ContainerType fromFilename(String filename) {
		if (filename == null) {
			return EML;
		}
		if (filename.length() > 1000) {
			return EML;
		}	
		// Checked first, so "eml-notes.msg" gives EML.
		if (filename.toLowerCase(Locale.ENGLISH).contains("eml")) {
			return EML;
		}
		if (filename.toLowerCase(Locale.ENGLISH).contains("msg")) {
			return MSG;
		}
		if (filename.toLowerCase(Locale.ENGLISH).contains("mht")) {
			return MHT;
		}
		return EML;
	}
	
}
