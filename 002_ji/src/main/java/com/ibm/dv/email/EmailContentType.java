/*
 * Lists body content formats; MSG_RTF bodies get converted from RTF to HTML.
 */
package com.ibm.dv.email;

public enum EmailContentType {
	UNDEFINED, MSG_RTF, MSG_RTF_HTML, HTML, PLAIN
}
