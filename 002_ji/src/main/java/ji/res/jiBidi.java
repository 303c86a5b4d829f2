package ji.res;

import java.text.Bidi;

/**
 * Puts text into display order for drawing glyph by glyph: right-to-left runs are reversed and
 * their mirrored characters (brackets and the like) swapped.
 */
public final class jiBidi
{
    private jiBidi()
    {
    }

    /**
     * The code points of the text in display order.
     * @param parentId the viewer, whose language gives the base direction
     * @param forceLeftToRight when set the base direction is left to right whatever the language
     */
    public static int[] getCharArray(String text, String parentId, boolean forceLeftToRight)
    {
        if (text == null || text.length() == 0)
        {
            return new int[0];
        }
        // The default directions take the base from the first strong character and fall back to
        // the language only when there is none; forced left to right ignores the text.
        int flags = forceLeftToRight ? Bidi.DIRECTION_LEFT_TO_RIGHT
                : (jiMsg.isRightToLeft(parentId) ? Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        Bidi bidi = new Bidi(text, flags);
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        Integer[] order = new Integer[runs];
        for (int i = 0; i < runs; i++)
        {
            levels[i] = (byte) bidi.getRunLevel(i);
            order[i] = i;
        }
        // Sorts the run indices into display order by their levels.
        Bidi.reorderVisually(levels, 0, order, 0, runs);
        // Each code point is emitted exactly once, so the result has as many entries as the text
        // has code points.
        int[] out = new int[text.codePointCount(0, text.length())];
        int n = 0;
        for (int r = 0; r < runs; r++)
        {
            int run = order[r];
            int start = bidi.getRunStart(run);
            int limit = bidi.getRunLimit(run);
            if ((bidi.getRunLevel(run) & 1) == 0)
            {
                for (int k = start; k < limit; )
                {
                    int cp = text.codePointAt(k);
                    out[n++] = cp;
                    k += Character.charCount(cp);
                }
            }
            else
            {
                // Odd levels run right to left; stepping back by code point keeps surrogate pairs
                // together.
                for (int k = limit; k > start; )
                {
                    int cp = text.codePointBefore(k);
                    out[n++] = mirror(cp);
                    k -= Character.charCount(cp);
                }
            }
        }
        return out;
    }

    /**
     * Each opening character is followed by its partner, so pos ^ 1 finds the other half.
     */
    private static final String PAIRS = "()<>[]{}\u00ab\u00bb\u2039\u203a";

    private static int mirror(int cp)
    {
        // Only characters that Unicode marks as mirrored and that are listed here are swapped.
        if (!Character.isMirrored(cp))
        {
            return cp;
        }
        int pos = PAIRS.indexOf(cp);
        if (pos < 0)
        {
            return cp;
        }
        return PAIRS.charAt(pos ^ 1);
    }
}
