/*
 * Decodes packed path segment and vertex arrays into segment codes and points for Pathmapper. Each
 * array opens with three unsigned 16-bit header fields. Segments then take two bytes each, and
 * each vertex takes cbElemVert bytes, with a signed 16-bit x at its start and y at its half-way
 * offset.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.util.ByteUtils;

import java.awt.geom.Point2D;
import java.util.ArrayList;

public class PathParser {
    public ArrayList Segments;
    public long cbElemVert;
    public ArrayList Values;

    public PathParser(byte[] segInfo, byte[] vaInfo) {
        this.Segments = new ArrayList();
        if (segInfo.length > 0) {
            long cInfo = ByteUtils.ToUInt16(segInfo, 0);
            long cbInfo = ByteUtils.ToUInt16(segInfo, 2);
            long reserved1 = ByteUtils.ToUInt16(segInfo, 4);
            for (int segi = 6; segi + 1 < segInfo.length; segi = segi + 2) {
                this.Segments.add(new PathSegment(ByteUtils.ToUInt16(segInfo, segi)));
            }
        }
        this.Values = new ArrayList();
        long cNum = ByteUtils.ToUInt16(vaInfo, 0);
        long cbElem = ByteUtils.ToUInt16(vaInfo, 2);
        this.cbElemVert = ByteUtils.ToUInt16(vaInfo, 4);
        // With 0xfff0 treated as 4, x is read at byte 6, y at 8, and the next vertex starts at 10.
        if (this.cbElemVert == 0x0000fff0)
            this.cbElemVert = 4;


        for (int vai = 6; this.cbElemVert > 0 && vai + 1 < vaInfo.length
                && vai + this.cbElemVert / 2 + 1 < vaInfo.length; vai = (int) (vai + this.cbElemVert))
        {
            this.Values.add(new Point2D.Float(ByteUtils.ToInt16(vaInfo, vai), ByteUtils.ToInt16(vaInfo, (int) (vai + this.cbElemVert/2))));
        }
    }
}
