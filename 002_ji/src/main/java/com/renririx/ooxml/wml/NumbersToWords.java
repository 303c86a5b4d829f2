package com.renririx.ooxml.wml;

/**
 * Spells list numbers out in English words for the cardinalText, ordinal and ordinalText
 * numbering formats.
 */
public class NumbersToWords
{
    private static final String[] UNITS = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
        "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };
    private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };
    private static final String[] UNITS_ORD = { "zeroth", "first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth",
        "eleventh", "twelfth", "thirteenth", "fourteenth", "fifteenth", "sixteenth", "seventeenth", "eighteenth", "nineteenth" };
    private static final String[] TENS_ORD = { "", "", "twentieth", "thirtieth", "fortieth", "fiftieth", "sixtieth", "seventieth", "eightieth", "ninetieth" };

    /** "One", "Twenty-One", ... with a leading capital. */
    public static String convertToCardinal(int number)
    {
        return capitalize(cardinal(number));
    }

    /** "1st", "2nd", "3rd", "11th", ... */
    public static String convertToLowerOrdinal(int number)
    {
        int n = Math.abs(number);
        String suffix = "th";
        // 11, 12 and 13 in the last two digits take "th": 11th, 112th, 213th, but 21st, 102nd,
        // 33rd.
        if (n % 100 < 11 || n % 100 > 13)
        {
            if (n % 10 == 1)
                suffix = "st";
            else if (n % 10 == 2)
                suffix = "nd";
            else if (n % 10 == 3)
                suffix = "rd";
        }
        // The original sign is kept, so -1 gives "-1st".
        return number + suffix;
    }

    /** "First", "Twenty-Second", ... with a leading capital. */
    public static String convertToOrdinal(int number)
    {
        if (number < 0)
            return capitalize("minus " + ordinal(-number));
        return capitalize(ordinal(number));
    }

    private static String cardinal(int n)
    {
        // Negative numbers get a "minus" prefix: -5 gives "minus five".
        if (n < 0)
            return "minus " + cardinal(-n);
        if (n < 20)
            return UNITS[n];
        if (n < 100)
            return TENS[n / 10] + (n % 10 != 0 ? "-" + UNITS[n % 10] : "");
        // No "and" is inserted: 342 gives "three hundred forty-two".
        if (n < 1000)
            return UNITS[n / 100] + " hundred" + (n % 100 != 0 ? " " + cardinal(n % 100) : "");
        if (n < 1000000)
            return cardinal(n / 1000) + " thousand" + (n % 1000 != 0 ? " " + cardinal(n % 1000) : "");
        if (n < 1000000000)
            return cardinal(n / 1000000) + " million" + (n % 1000000 != 0 ? " " + cardinal(n % 1000000) : "");
        // An int stays below three billion, so n / 1000000000 is always under 20.
        return cardinal(n / 1000000000) + " billion" + (n % 1000000000 != 0 ? " " + cardinal(n % 1000000000) : "");
    }

    private static String ordinal(int n)
    {
        if (n < 20)
            return UNITS_ORD[n];
        // Whole tens use their own words: 20 gives "twentieth" and 21 gives "twenty-first".
        if (n < 100)
            return n % 10 == 0 ? TENS_ORD[n / 10] : TENS[n / 10] + "-" + UNITS_ORD[n % 10];
        int rest;
        String head;
        if (n < 1000)
        {
            rest = n % 100;
            head = UNITS[n / 100] + " hundred";
        }
        else if (n < 1000000)
        {
            rest = n % 1000;
            head = cardinal(n / 1000) + " thousand";
        }
        else if (n < 1000000000)
        {
            rest = n % 1000000;
            head = cardinal(n / 1000000) + " million";
        }
        else
        {
            rest = n % 1000000000;
            head = cardinal(n / 1000000000) + " billion";
        }
        // A round value puts "th" on the head: 100 gives "one hundredth", 2000 gives "two
        // thousandth", and 1500 gives "one thousand five hundredth".
        return rest == 0 ? head + "th" : head + " " + ordinal(rest);
    }

    private static String capitalize(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        boolean up = true;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            sb.append(up ? Character.toUpperCase(c) : c);
            // A capital follows every space or hyphen: "twenty-one" becomes "Twenty-One".
            up = c == ' ' || c == '-';
        }
        return sb.toString();
    }
}
