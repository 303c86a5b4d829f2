/*
 * Pairs a Java2D path with flags for whether to fill and stroke it. The only constructor sets all
 * three fields, so the field defaults never take effect.
 */
package com.renririx.ooxml.vml;

import java.awt.geom.GeneralPath;

public class Path {

	private GeneralPath generalPath = null;
	private boolean isFilled = true;
	private boolean isStroked = true;
	public Path(GeneralPath generalPath, boolean isFilled, boolean isStroked) {
		super();
		this.generalPath = generalPath;
		this.isFilled = isFilled;
		this.isStroked = isStroked;
	}
	
	public GeneralPath getGeneralPath() {
		return generalPath;
	}
	public void setGeneralPath(GeneralPath generalPath) {
		this.generalPath = generalPath;
	}
	public boolean isFilled() {
		return isFilled;
	}
	public void setFilled(boolean isFilled) {
		this.isFilled = isFilled;
	}
	public boolean isStroked() {
		return isStroked;
	}
	public void setStroked(boolean isStroked) {
		this.isStroked = isStroked;
	}
	
	
}
