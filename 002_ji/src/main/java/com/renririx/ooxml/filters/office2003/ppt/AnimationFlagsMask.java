/*
 * Eight adjacent two-bit masks, from 0xC000 down to 0x3, together covering all sixteen low bits of
 * a flags value; None is zero.
 */
package com.renririx.ooxml.filters.office2003.ppt;

public class AnimationFlagsMask {
	public final static int None = 0;

	public final static int fReverse = 0xC000;

	public final static int fAutomatic = 0x3000;

	public final static int fSound = 0xC00;

	public final static int fStopSound = 0x300;

	public final static int fPlay = 0xC0;

	public final static int fSynchronous = 0x30;

	public final static int fHide = 0x00C;

	public final static int fAnimateBg = 0x3;
}
