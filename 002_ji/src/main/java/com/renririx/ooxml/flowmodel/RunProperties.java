/*
 * Stores the character formatting of a text run: four font names, two sizes, two colors and a set
 * of int fields where -1 means unset. Instances are layered with copyProperties or
 * copyPropertiesDoc, which move only the fields the source has set, and the overwrite flag decides
 * whether those fields replace values already set here. isNull reports whether none of the fields
 * it checks has been set. The setters store whatever they are given, with no range checks.
 */
package com.renririx.ooxml.flowmodel;

import java.awt.Color;

public class RunProperties {

	/**
	 * Named values for the visible, strike and caps fields. Nothing in this class checks a field
	 * against them. STRIKE_NONE and CAPS_NONE equal the -1 unset marker, so the copy methods treat
	 * them as unset and never copy them onto a field that is already set.
	 */
	public static final int VISIBILITY_STATUS_VISIBLE = 1;
	public static final int VISIBILITY_STATUS_HIDDEN = 0;
	public static final int STRIKE_NONE = -1;
	public static final int STRIKE_SINGLE = 1;
	public static final int STRIKE_DOUBLE = 2;
	public static final int CAPS_NONE = -1;
	public static final int CAPS_ALL = 1;
	public static final int CAPS_SMALL = 2;
	
	protected String hint = null;

	/**
	 * One font name per script range. null means unset, and the copy methods move only non-null
	 * names.
	 */
	protected String asciiFontName = null;
	protected String highAnsiFontName = null;
	protected String complexScriptFontName = null;
	protected String eastAsianFontName = null;

	/**
	 * Both sizes use -1 as unset; the copy methods treat any other value, including 0, as set.
	 */
	protected int fontSize = -1;
	protected int csFontSize = -1;
	/**
	 * Both colors use null as unset. Copying assigns the same Color reference to the target rather
	 * than a new object.
	 */
	protected Color color = null;
	protected Color shading = null;

	// following properties can be -1 (unset) or >= 0 (1 is true and 0 is false)
	protected int bold = -1;
	protected int italic = -1;
	protected int strike = -1;
	protected int underline = -1;

	/**
	 * caps is used with the CAPS_* values rather than only 0 and 1. CAPS_ALL is 1, so
	 * copyPropertiesDoc can toggle it off, while CAPS_SMALL (2) is copied like any other set
	 * value.
	 */
	protected int caps = -1;
	protected int smallCaps = -1;
	protected int minKernFontSize = -1;
	protected int fitTextWidh = -1;
	protected int rtl = -1;
	protected int vertAlign = -1;
	/**
	 * Unlike the other int fields, superscript starts at 0, and 0 is its unset marker: isNull
	 * checks it against 0, and both copy methods copy any nonzero value.
	 */
	protected int superscript = 0;
	/**
	 * isNull does not look at visible, fontFamily or the two spacing fields, so an instance that
	 * has only these set still reports isNull true.
	 */
	protected int visible = -1;

	protected int fontFamily = -1;
	/**
	 * Both spacing fields use -1f as unset and are compared by exact float equality, so only
	 * exactly -1f counts as unset.
	 */
	protected float characterSpacingOffset = -1f;
	protected float characterSpacingScale = -1f;

	public int getFontSize() {
		return fontSize;
	}

	public Color getColor() {
		return color;
	}

	public Color getShading() {
		return shading;
	}

	/**
	 * Returns true only for exactly 1; unset (-1), 0 and any other value all give false. Use
	 * getBold to tell unset apart from an explicit 0.
	 */
	public boolean isBold() {
		if (bold == 1)
			return true;
		return false;
	}
	
	public int getBold() {
		return bold;
	}

	public boolean isItalic() {
		if (italic == 1)
			return true;
		return false;
	}
	
	public int getItalic() {
		return italic;
	}
	
	public int getStrike() {
		return strike;
	}

	public boolean isUnderline() {
		if (underline == 1)
			return true;
		return false;
	}
	
	public int getCaps() {
		return caps;
	}

	public boolean isSmallCaps() {
		if (smallCaps == 1)
			return true;
		return false;
	}
	
	/**
	 * Returns a boolean, true only when rtl is 1, so unset and explicit false cannot be told apart
	 * here.
	 */
	public boolean getRtl() {
		if (rtl == 1)
			return true;
		return false;
	}

	public int getSuperscript() {
		return superscript;
	}

	public String getComplexScriptFontName() {
		return complexScriptFontName;
	}

	public String getHighAnsiFontName() {
		return highAnsiFontName;
	}

	public String getEastAsianFontName() {
		return eastAsianFontName;
	}

	/**
	 * Accepts any int. A value such as 2 counts as set for the copy methods but makes isBold
	 * return false.
	 */
	public void setBold(int bold) {
		this.bold = bold;
	}

	public void setItalic(int italic) {
		this.italic = italic;
	}

	public void setStrike(int strike) {
		this.strike = strike;
	}

	public void setUnderline(int underline) {
		this.underline = underline;
	}

	public void setCaps(int caps) {
		this.caps = caps;
	}

	public void setSmallCaps(int smallCaps) {
		this.smallCaps = smallCaps;
	}

	public void setHighAnsiFontName(String highAnsiFontName) {
		this.highAnsiFontName = highAnsiFontName;
	}

	public void setComplexScriptFontName(String complexScriptFontName) {
		this.complexScriptFontName = complexScriptFontName;
	}

	public void setEastAsianFontName(String eastAsianFontName) {
		this.eastAsianFontName = eastAsianFontName;
	}

	public void setAsciiFontName(String asciiFontName) {
		this.asciiFontName = asciiFontName;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setShading(Color shading) {
		this.shading = shading;
	}

	public void setRtl(int rtl) {
		this.rtl = rtl;
	}

	public void setVertAlign(int vertAlign) {
		this.vertAlign = vertAlign;
	}

	public void setSuperscript(int superscript) {
		this.superscript = superscript;
	}

	public String getAsciiFontName() {
		return asciiFontName;
	}

	public int getCsFontSize() {
		return csFontSize;
	}

	public void setCsFontSize(int csFontSize) {
		this.csFontSize = csFontSize;
	}
	
	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	/**
	 * True only when every checked field holds its unset marker: null for names and colors, -1 for
	 * sizes and flags, and 0 for superscript. For example, setting only bold to 0 makes it false,
	 * because 0 differs from -1.
	 */
	public boolean isNull() {
		if (asciiFontName == null && highAnsiFontName == null && complexScriptFontName == null
				&& eastAsianFontName == null && fontSize == -1 && csFontSize == -1 && color == null && shading == null
				&& bold == -1 && italic == -1 && strike == -1 && underline == -1 && caps == -1 && smallCaps == -1
				&& minKernFontSize == -1 && fitTextWidh == -1 && rtl == -1 && vertAlign == -1 && superscript == 0)
			return true;
		return false;
	}

	/**
	 * Merges the source into this instance field by field. A source field that is unset never
	 * clears anything here. With overwrite false, only fields still unset here are filled, so
	 * values already set here take priority. With overwrite true, every set source field replaces
	 * the value here. Example: this.bold=0 and source.bold=1 gives 0 without overwrite and 1 with
	 * overwrite.
	 */
	public void copyProperties(RunProperties properties, boolean overwrite) {
		// A null source leaves this instance unchanged.
		if (properties == null)
			return;

		if (properties.asciiFontName != null) {
			if (overwrite || this.asciiFontName == null) {
				this.asciiFontName = properties.asciiFontName;
			}
		}

		if (properties.highAnsiFontName != null) {
			if (overwrite || this.highAnsiFontName == null) {
				this.highAnsiFontName = properties.highAnsiFontName;
			}
		}

		if (properties.complexScriptFontName != null) {
			if (overwrite || this.complexScriptFontName == null) {
				this.complexScriptFontName = properties.complexScriptFontName;
			}
		}

		if (properties.eastAsianFontName != null) {
			if (overwrite || this.eastAsianFontName == null) {
				this.eastAsianFontName = properties.eastAsianFontName;
			}
		}

		if (properties.fontSize != -1) {
			if (overwrite || this.fontSize == -1) {
				this.fontSize = properties.fontSize;
			}
		}

		if (properties.csFontSize != -1) {
			if (overwrite || this.csFontSize == -1) {
				this.csFontSize = properties.csFontSize;
			}
		}

		if (properties.color != null) {
			if (overwrite || this.color == null) {
				this.color = properties.color;
			}
		}

		if (properties.shading != null) {
			if (overwrite || this.shading == null) {
				this.shading = properties.shading;
			}
		}

		if (properties.bold != -1) {
			if (overwrite || this.bold == -1) {
				this.bold = properties.bold;
			}
		}

		if (properties.italic != -1) {
			if (overwrite || this.italic == -1) {
				this.italic = properties.italic;
			}
		}

		if (properties.strike != -1) {
			if (overwrite || this.strike == -1) {
				this.strike = properties.strike;
			}
		}

		if (properties.underline != -1) {
			if (overwrite || this.underline == -1) {
				this.underline = properties.underline;
			}
		}

		if (properties.caps != -1) {
			if (overwrite || this.caps == -1) {
				this.caps = properties.caps;
			}
		}

		if (properties.smallCaps != -1) {
			if (overwrite || this.smallCaps == -1) {
				this.smallCaps = properties.smallCaps;
			}
		}

		if (properties.minKernFontSize != -1) {
			if (overwrite || this.minKernFontSize == -1) {
				this.minKernFontSize = properties.minKernFontSize;
			}
		}

		if (properties.fitTextWidh != -1) {
			if (overwrite || this.fitTextWidh == -1) {
				this.fitTextWidh = properties.fitTextWidh;
			}
		}

		if (properties.rtl != -1) {
			if (overwrite || this.rtl == -1) {
				this.rtl = properties.rtl;
			}
		}

		if (properties.vertAlign != -1) {
			if (overwrite || this.vertAlign == -1) {
				this.vertAlign = properties.vertAlign;
			}
		}

		// superscript ignores the overwrite flag. Any nonzero source value replaces the value
		// here, even one that is already nonzero, and a zero source never clears it.
		if (properties.getSuperscript() != 0) {
			setSuperscript(properties.getSuperscript());
		}

		// visible, fontFamily and the two spacing fields follow the same fill-or-overwrite rule as
		// the fields above.
		if (properties.visible != -1) {
			if (overwrite || this.visible == -1) {
				this.visible = properties.visible;
			}
		}

		if (properties.fontFamily != -1) {
			if (overwrite || this.fontFamily == -1) {
				this.fontFamily = properties.fontFamily;
			}
		}

		if (properties.characterSpacingOffset != -1f) {
			if (overwrite || this.characterSpacingOffset == -1f) {
				this.characterSpacingOffset = properties.characterSpacingOffset;
			}
		}

		if (properties.characterSpacingScale != -1f) {
			if (overwrite || this.characterSpacingScale == -1f) {
				this.characterSpacingScale = properties.characterSpacingScale;
			}
		}
	}

	/*
	 * Like copyProperties, but toggle properties (bold, italic, strike, underline, caps,
	 * smallCaps, rtl) that are switched on both here and in the given properties are
	 * toggled off instead of being copied.
	 */
	public void copyPropertiesDoc(RunProperties properties, boolean overwrite) {
		if (properties == null)
			return;

		if (properties.asciiFontName != null) {
			if (overwrite || this.asciiFontName == null) {
				this.asciiFontName = properties.asciiFontName;
			}
		}

		if (properties.highAnsiFontName != null) {
			if (overwrite || this.highAnsiFontName == null) {
				this.highAnsiFontName = properties.highAnsiFontName;
			}
		}

		if (properties.complexScriptFontName != null) {
			if (overwrite || this.complexScriptFontName == null) {
				this.complexScriptFontName = properties.complexScriptFontName;
			}
		}

		if (properties.eastAsianFontName != null) {
			if (overwrite || this.eastAsianFontName == null) {
				this.eastAsianFontName = properties.eastAsianFontName;
			}
		}

		if (properties.fontSize != -1) {
			if (overwrite || this.fontSize == -1) {
				this.fontSize = properties.fontSize;
			}
		}

		if (properties.csFontSize != -1) {
			if (overwrite || this.csFontSize == -1) {
				this.csFontSize = properties.csFontSize;
			}
		}

		if (properties.color != null) {
			if (overwrite || this.color == null) {
				this.color = properties.color;
			}
		}

		if (properties.shading != null) {
			if (overwrite || this.shading == null) {
				this.shading = properties.shading;
			}
		}

		// The toggle check runs before the overwrite check. Example: this.bold=1 and source.bold=1
		// give 0 whether or not overwrite is set. With this.bold=0, source.bold=1 and overwrite
		// false, bold stays 0 through the normal path.
		if (properties.bold == 1 && bold == 1) {
			this.bold = 0;
		} else if (properties.bold != -1) {
			if (overwrite || this.bold == -1) {
				this.bold = properties.bold;
			}
		}

		if (properties.italic == 1 && italic == 1) {
			this.italic = 0;
		} else if (properties.italic != -1) {
			if (overwrite || this.italic == -1) {
				this.italic = properties.italic;
			}
		}

		// Only the value 1 toggles. STRIKE_DOUBLE (2) on both sides goes through the normal copy
		// path, just as CAPS_SMALL does for caps.
		if (properties.strike == 1 && strike == 1) {
			this.strike = 0;
		} else if (properties.strike != -1) {
			if (overwrite || this.strike == -1) {
				this.strike = properties.strike;
			}
		}

		if (properties.underline == 1 && underline == 1) {
			this.underline = 0;
		} else if (properties.underline != -1) {
			if (overwrite || this.underline == -1) {
				this.underline = properties.underline;
			}
		}

		if (properties.caps == 1 && caps == 1) {
			this.caps = 0;
		} else if (properties.caps != -1) {
			if (overwrite || this.caps == -1) {
				this.caps = properties.caps;
			}
		}

		if (properties.smallCaps == 1 && smallCaps == 1) {
			this.smallCaps = 0;
		} else if (properties.smallCaps != -1) {
			if (overwrite || this.smallCaps == -1) {
				this.smallCaps = properties.smallCaps;
			}
		}

		// minKernFontSize, fitTextWidh and vertAlign are never toggled; they are merged exactly as
		// in copyProperties.
		if (properties.minKernFontSize != -1) {
			if (overwrite || this.minKernFontSize == -1) {
				this.minKernFontSize = properties.minKernFontSize;
			}
		}

		if (properties.fitTextWidh != -1) {
			if (overwrite || this.fitTextWidh == -1) {
				this.fitTextWidh = properties.fitTextWidh;
			}
		}

		if (properties.rtl == 1 && rtl == 1) {
			this.rtl = 0;
		} else if (properties.rtl != -1) {
			if (overwrite || this.rtl == -1) {
				this.rtl = properties.rtl;
			}
		}

		if (properties.vertAlign != -1) {
			if (overwrite || this.vertAlign == -1) {
				this.vertAlign = properties.vertAlign;
			}
		}

		// Same superscript rule as in copyProperties: any nonzero source value wins regardless of
		// overwrite, and a zero source never clears it.
		if (properties.getSuperscript() != 0) {
			setSuperscript(properties.getSuperscript());
		}

		if (properties.visible != -1) {
			if (overwrite || this.visible == -1) {
				this.visible = properties.visible;
			}
		}

		if (properties.fontFamily != -1) {
			if (overwrite || this.fontFamily == -1) {
				this.fontFamily = properties.fontFamily;
			}
		}

		if (properties.characterSpacingOffset != -1f) {
			if (overwrite || this.characterSpacingOffset == -1f) {
				this.characterSpacingOffset = properties.characterSpacingOffset;
			}
		}

		if (properties.characterSpacingScale != -1f) {
			if (overwrite || this.characterSpacingScale == -1f) {
				this.characterSpacingScale = properties.characterSpacingScale;
			}
		}
	}

	/**
	 * Returns -1 when unset. isNull does not check this field.
	 */
	public int getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(int fontFamily) {
		this.fontFamily = fontFamily;
	}

	/**
	 * Returns -1f when unset, so callers must compare against -1f before using the value as an
	 * offset.
	 */
	public float getCharacterSpacingOffset() {
		return characterSpacingOffset;
	}

	public void setCharacterSpacingOffset(float characterSpacingOffset) {
		this.characterSpacingOffset = characterSpacingOffset;
	}

	/**
	 * Returns -1f when unset. The copy methods treat this field the same way as the offset.
	 */
	public float getCharacterSpacingScale() {
		return characterSpacingScale;
	}

	public void setCharacterSpacingScale(float characterSpacingScale) {
		this.characterSpacingScale = characterSpacingScale;
	}

	/**
	 * Returns the hint field, which starts as null.
	 */
	public String getHint() {
		return hint;
	}
}
