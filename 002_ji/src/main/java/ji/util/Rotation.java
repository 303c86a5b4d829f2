/*
 * Represents quarter-turn rotations, with null standing for no rotation. Each constant carries its
 * degrees and quarter-turn count. fromString, fromDegrees and fromQuadrant map text or numbers to
 * a constant, returning null for zero and throwing IllegalArgumentException for anything
 * unmatched. combine adds two rotations modulo a full turn.
 */
package ji.util;

import java.util.Locale;

public enum Rotation {
	
RIGHT(1, 90), LEFT(3, 270), HALF(2, 180) ;
	
	private final int degrees; 
	private final int quadrant;
	private Rotation(int quadrant, int degrees) {
		this.quadrant = quadrant;
		this.degrees = degrees;
	}
	
	public int getDegrees() {
		return degrees;
	}
	
	public static Rotation fromString(String arg) {
		Rotation ret = null;
		if (arg == null)
			return ret;
		// The length check runs before trimming, and the message shows only the first 20
		// characters.
		if (arg.length() > 20)
			throw new IllegalArgumentException("Invalid rotation " + arg.substring(0, 20));
		arg = arg.trim();
		try {
			// Names match regardless of case and surrounding spaces, so " left " gives LEFT.
			ret = Rotation.valueOf(arg.toUpperCase(Locale.ENGLISH));
		} catch (IllegalArgumentException e) {
			// not a rotation name, try it as degrees
		}
		if (ret != null) {
			return ret;
		}
		int degrees;
		// "90" gives RIGHT and "0" gives null; "45" or any non-number is rethrown as
		// IllegalArgumentException.
		try {
			degrees = Integer.parseInt(arg);
			ret = Rotation.fromDegrees(degrees);
			return ret;
		} catch (Throwable t) {
			throw new IllegalArgumentException("Invalid rotation " + arg);
		}
	}
	/**
	 * Returns the combined rotation.
	 */
	public static Rotation combine(Rotation rot1, Rotation rot2) {
		// Adds quarter turns modulo four, so RIGHT plus HALF is LEFT and HALF plus LEFT is RIGHT;
		// a full turn yields null.
		if (rot1 == null)
			return rot2;
		else if (rot1 == RIGHT) {
			if (rot2 == null)
				return RIGHT;
			else if (rot2 == RIGHT)
				return HALF;
			else if (rot2 == HALF)
				return LEFT;
			else if (rot2 == LEFT)
				return null;
		} else if (rot1 == HALF) {
			if (rot2 == null)
				return HALF;
			else if (rot2 == RIGHT)
				return LEFT;
			else if (rot2 == HALF)
				return null;
			else if (rot2 == LEFT)
				return RIGHT;
		}
		// Reached only when rot1 is LEFT, since the other two constants return above; LEFT plus
		// LEFT falls to HALF.
		if (rot2 == null)
			return LEFT;
		else if (rot2 == RIGHT)
			return null;
		else if (rot2 == HALF)
			return RIGHT;
		return HALF;
	}

	/**
	 * Only exactly 0, 90, 180 or 270 are accepted; 360 or -90 throw.
	 */
	public static Rotation fromDegrees(int degrees) {
		Rotation[] rotations = Rotation.values();
		for (int i=0;i<rotations.length;i++) {
			if (rotations[i].degrees == degrees)
				return rotations[i];
		}
		if (degrees==0)
			return null;
		throw new IllegalArgumentException("Invalid rotation " + degrees);
	}

	/**
	 * Only 1, 2, 3 or 0 are accepted.
	 */
	public static Rotation fromQuadrant(int quad) {
		Rotation[] rotations = Rotation.values();
		for (int i=0;i<rotations.length;i++) {
			if (rotations[i].quadrant() == quad) 
				return rotations[i];
		}
		if (quad==0)
			return null;
		throw new IllegalArgumentException("Invalid rotation " + quad);
	}

	public int quadrant() {
		return quadrant;
	}
}
