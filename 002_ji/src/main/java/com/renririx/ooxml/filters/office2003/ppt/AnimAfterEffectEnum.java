/*
 * Holds four int constants, 0 to 3, naming animation after-effect values.
 */
package com.renririx.ooxml.filters.office2003.ppt;

public class AnimAfterEffectEnum {
	public final static int NoAfterEffect = 0;
	public final static int Dim = 1;
	public final static int Hide = 2;
	public final static int HideImmediately = 3;
}
