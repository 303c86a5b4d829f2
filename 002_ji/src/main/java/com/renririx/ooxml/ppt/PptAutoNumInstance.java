/*
 * Keeps a running auto-number counter for each of ten outline levels and renders it as bullet text
 * in one of several fixed schemes. getText reads the counter for a level through getFormatString,
 * which picks a letter, Arabic or Roman renderer by scheme and appends '.' or ')'. With
 * auto-increment it then advances that level and resets all deeper levels. formatLowerRoman relies
 * on RomanNumber's table being sorted from highest value to lowest.
 */
package com.renririx.ooxml.ppt;

public class PptAutoNumInstance
{
	/**
	 * One counter per level 0–9, so any level passed to getText must stay in that range.
	 */
	protected int[] levelCounters;
	protected int scheme;
	protected int startNum;
	public PptAutoNumInstance(int scheme, int startNum)
	{
		levelCounters = new int[10];
		this.scheme = scheme;
		this.startNum = startNum;
		// Every level begins at startNum, but deeper levels are later reset to 1, not to startNum.
		for (int i = 0; i < 10; i++)
		{
			levelCounters[i] = startNum;
		}		
	}	
	
	/**
	 * Example with scheme 3 and level 0 at 3: returns "3.", level 0 becomes 4 and levels 1–9
	 * become 1. Without autoIncrement the same text comes back on the next call.
	 */
	public String getText(int level, boolean autoIncrement)
	{	
		String text =  getFormatString(levelCounters[level]);		
		if (autoIncrement)
		{
			levelCounters[level] = levelCounters[level] + 1;
			for (int i = level + 1; i < 10; i++)
			{
				levelCounters[i] =  1;
			}	
		}		
		return text;
	}
	private String getFormatString(int num)
    {
        String returnVal = "";
        // Schemes without a case here, for example 4, 5 or 8, yield an empty string.
        switch (scheme)
        {
            case 0:
                returnVal = formatLowerLetter(num) + ".";
                break;
            case 1: // Uppercase Alphabetical '.' (e.g. A.) 
                returnVal = formatLowerLetter(num).toUpperCase() + ".";
                break;
            case 2:
                returnVal = Integer.toString(num) + ")";
                break;
            case 3:
                returnVal = Integer.toString(num) + ".";
                break;
            case 6: // Lowercase Roman '.' (e.g. ii.) 
                returnVal = formatLowerRoman(num) + ".";
                break;
            case 7: // Uppercase Roman '.' (e.g. II.) 
                returnVal = formatLowerRoman(num).toUpperCase() + ".";
                break;
            case 9: // Lowercase Alphabetic ')' (e.g. a)) 
                returnVal = formatLowerLetter(num) + ")";
                break;
        }

        return returnVal;
    }
    private static String formatLowerLetter(int value)
    {
        // 1 maps to base-36 digit 10, which is 'a', and 26 maps to 35, which is 'z'. Above 26, 27
        // splits into "2" and "7" and so becomes "bg".
        if (value <= 26)
        {
            return "" + Character.forDigit(value + 9, 36);
        }
        else
        {
            // Above 26, each decimal digit is mapped to a letter on its own
            String digits = Integer.toString(value);
            String result = "";

            for (int i = 0; i < digits.length(); i++)
            {
                result = result + String.valueOf(Character.forDigit(Character.digit(digits.charAt(i), 36) + 9, 36));
            }

            return result;
        }
    }   
    private static String formatLowerRoman(int value)
    {
        StringBuffer sb = new StringBuffer(20);
        RomanNumber num;

        // Greedy subtraction: 14 takes x (10), then iv (4), giving "xiv". Zero or less returns an
        // empty string.
        while (0 < value)
        {
            num = RomanNumber.getHighestMatch(value);

            sb.append(num.getSymbol());

            value = value - num.getVal();
        }

        return sb.toString();
    }
    protected static class RomanNumber
    {
        private final int val;
        private final String symbol;

        private static RomanNumber[] ROMAN_NUMBERS = { new RomanNumber(1000, "m"),
                new RomanNumber(900, "cm"), new RomanNumber(500, "d"), new RomanNumber(400, "cd"),
                new RomanNumber(100, "c"), new RomanNumber(90, "xc"), new RomanNumber(50, "l"),
                new RomanNumber(40, "xl"), new RomanNumber(10, "x"), new RomanNumber(9, "ix"),
                new RomanNumber(5, "v"), new RomanNumber(4, "iv"), new RomanNumber(1, "i")};

        public RomanNumber(int value, String rn)
        {
            this.val = value;
            symbol = rn;
        }

        /**
         * Returns the first, and so largest, entry not above the argument. It returns null only
         * below 1, which formatLowerRoman's loop never passes in.
         */
        public static RomanNumber getHighestMatch(int lessThan)
        {
            int i;

            for (i = 0; i < ROMAN_NUMBERS.length; i++)
            {
                if (ROMAN_NUMBERS[i].val <= lessThan)
                {
                    return ROMAN_NUMBERS[i];
                }
            }

            return null;
        }

        public int getVal()
        {
            return val;
        }

        public String getSymbol()
        {
            return symbol;
        }
    }

}
