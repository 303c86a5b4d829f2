package com.ibm.dv.util.dataobscurer;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

/**
 * Collects parameters and encodes them as a gzipped, obscured, Base64 string.
 */
public class ObscurerParameters {
	private Properties p = new Properties();

	private static final String base64code =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + "0123456789" + "+/";

	public void setParameter(String key, String value) {
		// Keys are lower-cased with a fixed locale so the result does not depend on the default
		// locale. Keys differing only in case replace each other.
		p.put(key.toLowerCase(Locale.ENGLISH), value);
	}

	public String getParametersAsString() {
		try {
			return getParametersAsStringInternal();
		} catch (Exception e) {
			// Failures are printed and reported to the caller as null.
			e.printStackTrace();
		}
		return null;
	}

	private String getParametersAsStringInternal() throws Exception {
      Obscurer obs = new Obscurer();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
		// Properties.store also writes a timestamp comment line, so equal parameters still give
		// different output on different calls.
		p.store(gzos, null);
		// Closing writes the gzip trailer. Reading baos before this would give an incomplete
		// stream.
		gzos.close();
		return encode(obs.obfuscateByteArray(baos.toByteArray()));
	}

	private static byte[] zeroPad(int length, byte[] bytes) {
		byte[] padded = new byte[length]; // initialized to zero by JVM
		System.arraycopy(bytes, 0, padded, 0, bytes.length); // copy bytes
		return padded;
	}

	/*
	 * encode
	 * 
	 * Base64 encode the given array of bytes
	 *
	 */
	private static String encode(byte[] in) {

		// Base 64 encoded stream:
		// 0 7 8 15 16 23
		// |.......||.......||.......|
		//
		// |.....| |.....| |.....| |.....|
		// 0 5 6 11 12 17 18 23

		String r = "";
		// Example: 4 bytes need 2 padding bytes (6 in total), giving 8 characters. The last 2
		// characters come from zero padding and are replaced by "==". A multiple of 3 gets no
		// padding, and an empty array gives "".
		int paddingNeeded = (3 - (in.length % 3)) % 3;
		in = zeroPad(in.length + paddingNeeded, in); // length must be a multiple of 3
		for (int i = 0; i < in.length; i += 3) {
			int b0, b1, b2, b3, x;
			// The three bytes form one 24-bit value, split into four 6-bit indexes from the most
			// significant end.
			x = ((in[i] & 0xff) << 16) + ((in[i + 1] & 0xff) << 8) + (in[i + 2] & 0xff);
			b0 = x >> 18 & 0x3f; // get bits 0-5
			r += base64code.charAt(b0);
			b1 = x >> 12 & 0x3f; // get bits 6-11
			r += base64code.charAt(b1);
			b2 = x >> 6 & 0x3f; // get bits 12-17
			r += base64code.charAt(b2);
			b3 = x & 0x3f; // get bits 18-23
			r += base64code.charAt(b3);
		}
		r = r.substring(0, r.length() - paddingNeeded);
		r += "==".substring(0, paddingNeeded);
		return r;
	}
}
