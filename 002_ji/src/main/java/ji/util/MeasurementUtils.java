package ji.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

public class MeasurementUtils {
	/**
	 * Returns an int value represented by the string.
	 * @param value The string value in one of the following formats:
	 * 1024
	 * 1024px
	 * 1024.00
	 * 1024.00px
	 * @throws NumberFormatException
	 */
	public static int getPixelVal(String value) throws NumberFormatException {
		// The pattern rejects signs and surrounding whitespace, so the trim below never changes a
		// value that passed. For example, "12.9px" gives 12 because intValue truncates.
		if (value==null || !InputValidatorFactory.createInputValidator().isValid(value, "^[0-9]\\d*(\\.\\d+)?(px)?$")) {
			throw new NumberFormatException("Invalid input: " + value);
		}
		int ret = -1;
		value = value.trim();
		try {
			int pxIndex = value.indexOf("px");
			if (pxIndex > -1) {
				// Parsing uses a dot-decimal (US) DecimalFormat, so "1024.50" gives 1024 in any
				// default locale.
				ret = DecimalFormat.getInstance(Locale.US).parse(value.substring(0, pxIndex)).intValue();
			} else {
				ret = DecimalFormat.getInstance(Locale.US).parse(value).intValue();
			}
		} catch (ParseException e) {
			throw new NumberFormatException("Invalid input value: " + value);
		}
		return ret;
	}
}
