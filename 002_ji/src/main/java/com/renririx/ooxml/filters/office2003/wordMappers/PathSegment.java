package com.renririx.ooxml.filters.office2003.wordMappers;

/**
 * A segment of a shape's path (MSOPATHINFO): its type in the top three bits (0 line, 1 curve,
 * 2 move, 3 close, 4 end, 5 escape, 6 client escape) and how many of them in the rest.
 */
public class PathSegment
{
    public int type;
    public int count;

    public PathSegment(char value)
    {
        // 13 bits allow counts up to 8191. For example, 0x4003 gives type 2, count 3.
        type = (value >> 13) & 0x7;
        count = value & 0x1FFF;
    }
}
