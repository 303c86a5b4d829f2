/*
 * Builds a tab stop from a tab element. It maps the val keyword to an integer type, converts pos
 * by integer division by 20 and copies the leader text. A null element leaves the fields at their
 * base defaults.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.TabStop;
import com.renririx.xml.XmlElement;

public class WmlTabStop extends TabStop
{
	public WmlTabStop(float pos, int type, String leader)
	{
		super (pos, type, leader);
	}
	public WmlTabStop(XmlElement t)
	{
		if (t != null) {
			// Type 1 is the fallback when val is missing or matches none of the keywords; matching
			// ignores case.
			type = 1;
			if (t
					.hasAttribute(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
							"val")) {
				String str = t
						.getAttribute(
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
								"val", false);
				if (str.equalsIgnoreCase("left")) {
					type = 1;
				} else if (str.equalsIgnoreCase("center")) {
					type = 2;
				} else if (str.equalsIgnoreCase("right")) {
					type = 3;
				} else if (str.equalsIgnoreCase("clear")) {
					type = 4;
				} else if (str.equalsIgnoreCase("both")) {
					type = 5;
				} else if (str.equalsIgnoreCase("decimal")) {
					type = 6;
				}
			}

			if (t.hasAttribute(
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
					"pos")) {
				// The integer attribute is divided by 20 before it is stored, so the fraction is
				// dropped: 1450 gives 72, not 72.5. A missing value leaves pos unchanged.
				this.pos = t.getIntAttribute(
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
						"pos", 0) / 20;
			}

			if (t
					.hasAttribute(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
							"leader")) {
				leader = t
						.getAttribute(
								"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
								"leader", false);
			}
		}
	}
}
