package lorvarix.filter.email.pageable;

import java.awt.Color;

import javax.swing.text.AttributeSet;

/**
 * The CSS2 properties the email layout adds to Swing's CSS support (page breaks), and colour
 * values read the way browsers read HTML colour attributes.
 */
public class CSS2 {

	/**
	 * A CSS2 property: its name, default value and whether elements inherit it.
	 */
	public static final class Attribute {

		/**
		 * The default is auto and the property is not inherited, so a child does not repeat its
		 * parent's break.
		 */
		public static final Attribute PAGE_BREAK_BEFORE = new Attribute("page-break-before", "auto", false);
		public static final Attribute PAGE_BREAK_AFTER = new Attribute("page-break-after", "auto", false);

		private final String name;
		private final String defaultValue;
		private final boolean inherited;

		private Attribute(String name, String defaultValue, boolean inherited) {
			this.name = name;
			this.defaultValue = defaultValue;
			this.inherited = inherited;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public boolean isInherited() {
			return inherited;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * A colour value held as a CSS attribute value.
	 */
	public static class ColorValue {

		private final Color color;

		public ColorValue(Color color) {
			this.color = color;
		}

		public Color getValue() {
			return color;
		}

		@Override
		public String toString() {
			// The mask drops alpha, and %06x pads to six digits, so red 0x12 with green and blue 0
			// prints as #120000.
			return String.format("#%06x", color.getRGB() & 0xffffff);
		}
	}

	/**
	 * The colour of the attribute when it holds a CSS2 colour value, else null.
	 */
	public static Color getColor(AttributeSet attributes, Object key) {
		Object value = attributes.getAttribute(key);
		// Any other value type, including a plain string colour, gives null.
		return value instanceof ColorValue ? ((ColorValue) value).getValue() : null;
	}

	/**
	 * Reads a "#..." colour as browsers read HTML colour attributes: three digits are the short
	 * form (#fa0 is #ffaa00); otherwise characters that are not hex digits count as 0, the digits
	 * are split into three equal parts (padded with 0) and each part gives its first two digits.
	 */
	public static Color fixHexColorValue(String value) {
		// The value must not be null; the leading # is optional.
		String hex = value.startsWith("#") ? value.substring(1) : value;
		StringBuilder digits = new StringBuilder();
		for (char c : hex.toCharArray()) {
			// Non-hex characters count as 0, so "#g00" becomes "000" and then "000000", which is
			// black.
			digits.append(Character.digit(c, 16) >= 0 ? c : '0');
		}
		if (digits.length() == 3) {
			StringBuilder expanded = new StringBuilder();
			for (int i = 0; i < 3; i++) {
				expanded.append(digits.charAt(i)).append(digits.charAt(i));
			}
			digits = expanded;
		}
		// Padding makes the length a non-zero multiple of three. Empty input becomes "000"; "abcd"
		// becomes "abcd00", read as ab, cd, 00.
		while (digits.length() == 0 || digits.length() % 3 != 0) {
			digits.append('0');
		}
		int part = digits.length() / 3;
		int[] rgb = new int[3];
		for (int i = 0; i < 3; i++) {
			String component = digits.substring(i * part, i * part + part);
			// Parts longer than two digits keep their first two: "112233445566" splits into parts
			// of four and gives 11, 33, 55.
			if (component.length() > 2) {
				component = component.substring(0, 2);
			}
			rgb[i] = Integer.parseInt(component, 16);
		}
		return new Color(rgb[0], rgb[1], rgb[2]);
	}
}
