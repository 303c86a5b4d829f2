/*
 * Turns a list item number into its label for a numbering format code. formatNumber dispatches on
 * the code to decimal, letter, Roman, zero-padded or word forms, and NumbersToWords supplies the
 * word forms. Unknown codes fall back to plain decimal. Roman labels are built greedily from a
 * table of values.
 */
package com.renririx.ooxml.common;

import com.renririx.ooxml.wml.NumbersToWords;

import java.text.DecimalFormat;

public class ListNumberingFormatter {

	public static final int NUMBERING_FORMAT_NONE              = 1;
	public static final int NUMBERING_FORMAT_DECIMAL           = 2;
	public static final int NUMBERING_FORMAT_BULLET            = 3;
	public static final int NUMBERING_FORMAT_LOWER_LETTER      = 4;
	public static final int NUMBERING_FORMAT_UPPER_LETTER      = 5;
	public static final int NUMBERING_FORMAT_LOWER_ROMAN       = 6;
	public static final int NUMBERING_FORMAT_UPPER_ROMAN       = 7;
	public static final int NUMBERING_FORMAT_LOWER_ORDINAL     = 8;
	public static final int NUMBERING_FORMAT_LOWER_ORDINAL_TEXT= 9;
	public static final int NUMBERING_FORMAT_CARDINAL_TEXT     = 10;
	public static final int NUMBERING_FORMATE_ARABIC_ALPHABET  = 11;
	public static final int NUMBERING_FORMATE_ARABIC_ABGADHAWAZ= 12;
	public static final int NUMBERING_FORMATE_DECIMAL_ZERO     = 13;
	
	
	/**
	 * Pairs a lowercase Roman symbol with its value, for the greedy conversion.
	 */
	protected static class RomanNumber {
	    /**
	         * Value.
	         */	    
	    private final int val;

	    /**
	         * Symbol.
	         */
	    private final String symbol;

	    /**
	         * Roman numerals in descending order, including the
	         * subtractive forms for 4, 9, 40 etc.
	         */
	    private static RomanNumber[] ROMAN_NUMBERS = { new RomanNumber(1000,
	            "m"), new RomanNumber(900, "cm"), new RomanNumber(500, "d"),
	            new RomanNumber(400, "cd"), new RomanNumber(100, "c"), new RomanNumber(
	            90, "xc"), new RomanNumber(50, "l"), new RomanNumber(40, "xl"),
	            new RomanNumber(10, "x"), new RomanNumber(9, "ix"), new RomanNumber(
	            5, "v"), new RomanNumber(4, "iv"), new RomanNumber(1, "i") };

	    /**
	         * @param val
	         * @param symbol
	         */
	    public RomanNumber(final int val, final String symbol) {
	        this.val = val;
	        this.symbol = symbol;
	    }

	    /**
	         * Gets highest value roman number which fits given integer.
	         * 
	         * @param val int to factor
	         * @return highest roman number
	         */
	    public static RomanNumber getHighestMatch(final int val) {
	        // Returns null when val is below 1, since no table value fits.
	        for (int i = 0; i < ROMAN_NUMBERS.length; i++)
	            if (ROMAN_NUMBERS[i].val <= val)
	                return ROMAN_NUMBERS[i];
	        return null;
	    }

	    public int getVal() {
	        return this.val;
	    }

	    public String getSymbol() {
	        return this.symbol;
	    }
	}

	public static String formatNumber(int number, int format){
		// The upper-case letter and Roman forms upper-case the lower-case result.
		if (format == NUMBERING_FORMAT_NONE)
			return "";
		else if (format == NUMBERING_FORMAT_DECIMAL)
			return Integer.toString(number);
		else if (format == NUMBERING_FORMAT_BULLET )
			return "*";
		else if (format == NUMBERING_FORMAT_LOWER_LETTER)
			return formatLowerLetter(number);
		else if (format == NUMBERING_FORMAT_UPPER_LETTER)
			return formatLowerLetter(number).toUpperCase();
		else if (format == NUMBERING_FORMAT_LOWER_ROMAN)
			return formatLowerRoman(number);
		else if (format == NUMBERING_FORMAT_UPPER_ROMAN)
			return formatLowerRoman(number).toUpperCase();
		else if (format == NUMBERING_FORMATE_ARABIC_ALPHABET)
			return formatArabicAlphabet(number);
		else if (format == NUMBERING_FORMATE_ARABIC_ABGADHAWAZ)
			return formatArabicAbjadhawaz(number);
		else if (format == NUMBERING_FORMAT_CARDINAL_TEXT)
			return NumbersToWords.convertToCardinal(number);
		else if (format == NUMBERING_FORMAT_LOWER_ORDINAL )
			return NumbersToWords.convertToLowerOrdinal(number);
		else if (format == NUMBERING_FORMAT_LOWER_ORDINAL_TEXT)
			return NumbersToWords.convertToOrdinal(number);
		else if (format == NUMBERING_FORMATE_DECIMAL_ZERO){
			// Pads single digits to two places, so 7 becomes "07"; values of 10 and up print
			// unchanged.
			if (number < 10){
				DecimalFormat df = new DecimalFormat("00");
				return df.format(number);
			}else
				return Integer.toString(number);
		}else
			return Integer.toString(number);
		
	}

	private static String formatLowerLetter(int number){
		// The label is one letter repeated: the last base-26 digit of number - 1 picks the letter,
		// and the count is num / 26 + 1. For 27, num is 26, base 26 gives "10", the count is 2 and
		// '0' maps to 'a', so the result is "aa".
		int num = number - 1;
		String strNumber = "";
		int ch = 0;
		// Not meaningful for number <= 0, because num is negative and charAt(0) is '-'.
		String str = Integer.toString(num, 26);
		String digiStr = Character.toString(str.charAt(0));
		int digi = 1;
		if (str.length() > 1)
			digi = num / 26 + 1;
		char lastCh = str.charAt(str.length()-1);
		// The base-26 digits '0' to '9' become 'a' to 'j' (48 + 49 = 97), and 'a' to 'p' become
		// 'k' to 'z' (97 + 10 = 107).
		if (lastCh >= '0' && lastCh <='9')
			ch = lastCh + 49;
		else if (lastCh >= 'a' && lastCh <= 'q')
			ch = lastCh + 10;
		
		for (int j=0;j<digi;j++)
			strNumber = strNumber + String.valueOf((char) ch);
		return strNumber;		
	}

	private static String formatLowerRoman(int number){
	    final StringBuffer buffer = new StringBuffer(20);

	    int val = number;
	    RomanNumber current;

	    // Appends the largest fitting symbol and subtracts its value, again and again: 1994 gives
	    // m, cm, xc and iv, so "mcmxciv". Zero or negative input gives an empty string.
	    while (0 < val) {
	        // get highest roman number (with complex symbols)
	        current = RomanNumber.getHighestMatch(val);

	        buffer.append(current.getSymbol());
	        val -= current.getVal();
	    }

	    return buffer.toString();
	}

	private static String formatArabicAlphabet(int number){
		return "";
	}

	private static String formatArabicAbjadhawaz(int number){
		return "";		
	}
	
}
