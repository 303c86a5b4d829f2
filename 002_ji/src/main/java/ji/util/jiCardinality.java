package ji.util;

/**
 * How often an XML node may occur, written "n", "min..max", "min-max", "*" or "+"; "*", "n" or
 * "unbounded" as maximum means no limit ({@link #UNBOUNDED}). No text means exactly one.
 */
public class jiCardinality {

	public static final int UNBOUNDED = -1;

	private final int min;
	private final int max;

	public jiCardinality(String text) {
		int lo = 1;
		int hi = 1;
		if (text != null && text.trim().length() > 0) {
			String t = text.trim();
			if (t.equals("*")) {
				lo = 0;
				hi = UNBOUNDED;
			} else if (t.equals("+")) {
				lo = 1;
				hi = UNBOUNDED;
			} else if (t.equals("?")) {
				lo = 0;
				hi = 1;
			} else {
				// ".." is tried before '-', so "2..5" and "2-5" both give 2..5.
				int sep = t.indexOf("..");
				int len = 2;
				if (sep < 0) {
					// The search for '-' starts at index 1 so that a leading minus, as in "-1", is
					// read as a number and not as a separator.
					sep = t.indexOf('-', 1);
					len = 1;
				}
				if (sep < 0) {
					// An unreadable single value falls back to 1.
					lo = hi = parse(t, 1);
				} else {
					lo = parse(t.substring(0, sep).trim(), 0);
					// A missing or unreadable bound gives 0 as minimum and no limit as maximum:
					// "3.." gives 3..*.
					hi = parse(t.substring(sep + len).trim(), UNBOUNDED);
				}
			}
		}
		min = lo;
		max = hi;
	}

	private static int parse(String s, int dflt) {
		if (s.equals("*") || s.equalsIgnoreCase("n") || s.equalsIgnoreCase("unbounded")) {
			return UNBOUNDED;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public final int getMin() {
		return min;
	}

	/** The maximum, or {@link #UNBOUNDED}. */
	public final int getMax() {
		return max;
	}

	public final boolean allows(int count) {
		// For example, "1..3" allows 1, 2 and 3, and "+" allows any count from 1.
		return count >= min && (max == UNBOUNDED || count <= max);
	}

	@Override
	public String toString() {
		return min + ".." + (max == UNBOUNDED ? "*" : String.valueOf(max));
	}
}
