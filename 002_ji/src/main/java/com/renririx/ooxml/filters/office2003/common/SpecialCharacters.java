package com.renririx.ooxml.filters.office2003.common;

import java.util.ArrayList;

/**
 * The marks in Word text that are not printed as they stand: control characters below 0x20 such
 * as the picture (0x01), footnote (0x02), drawn object (0x08), tab, line break, page break,
 * paragraph end and the field marks 0x13, 0x14 and 0x15.
 */
public class SpecialCharacters
{
    public static boolean isSpecialCharacter(Character c)
    {
        // Null is not special, so split keeps a null among the ordinary characters.
        return c != null && c.charValue() < 0x20;
    }

    /** The indexes of the special characters in a list of Characters. */
    public static ArrayList getSpecialCharactersCount(ArrayList chars)
    {
        // Returns the positions in ascending order; the count is the list's size.
        ArrayList<Integer> found = new ArrayList<Integer>();
        for (int i = 0; i < chars.size(); i++)
        {
            if (isSpecialCharacter((Character)chars.get(i)))
                found.add(Integer.valueOf(i));
        }
        return found;
    }

    /**
     * Splits a list of Characters into lists: each special character alone, the ordinary
     * characters between them together, in order.
     */
    public static ArrayList split(ArrayList chars)
    {
        // Example: a, b, 0x0D, 0x0D, c gives [a, b], [0x0D], [0x0D], [c]. No list is ever empty,
        // and empty input gives no lists.
        ArrayList<ArrayList> parts = new ArrayList<ArrayList>();
        ArrayList<Character> current = new ArrayList<Character>();
        for (int i = 0; i < chars.size(); i++)
        {
            Character c = (Character)chars.get(i);
            if (isSpecialCharacter(c))
            {
                if (!current.isEmpty())
                {
                    parts.add(current);
                    current = new ArrayList<Character>();
                }
                ArrayList<Character> single = new ArrayList<Character>();
                single.add(c);
                parts.add(single);
            }
            else
                current.add(c);
        }
        if (!current.isEmpty())
            parts.add(current);
        return parts;
    }
}
