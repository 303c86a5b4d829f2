/*
 * Turns a shape's option entries into a VML path string. mapPath picks the segment bytes (option
 * pid 326) and vertex bytes (pid 325) and has PathParser decode them. buildVmlPath then walks the
 * segments and consumes points in order.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;

import java.awt.geom.Point2D;
import java.util.ArrayList;

public class Pathmapper {
    /**
     * Returns an empty string unless both options are present; if an option repeats, the last one
     * wins.
     */
    public static String mapPath(ArrayList pInfo) {
        String result = "";
        byte[] segments = null;
        byte[] values = null;
        for (int i = 0; i < pInfo.size(); i++) {
            OptionEntry opt = (OptionEntry) pInfo.get(i);
            if (opt.pid == 326) {
                segments = opt.opComplex;
            } else if (opt.pid == 325) {
                values = opt.opComplex;
            }
        }
        if ((values != null) && (segments != null)) {
            PathParser pp = new PathParser(segments, values);
            result = buildVmlPath(pp);
        }

        return result;
    }

    private static String buildVmlPath(PathParser pp) {
        int vi = 0;

        StringBuffer vmlPathBuilder = new StringBuffer();
        for (int si = 0; si < pp.Segments.size(); si++) {
            PathSegment segment = (PathSegment) pp.Segments.get(si);
            try {
                // Type 2 emits m and type 0 emits l, each with one point. Type 1 emits c with
                // three points, and types 3 and 4 emit x and e without points; other types add
                // nothing. Coordinates are truncated to int, so m, l, x over (0,0) and (100,50.7)
                // gives m0,0l100,50x.
                switch (segment.type) {
                    case 0:
                        vmlPathBuilder.append("l");

                        vmlPathBuilder.append((int) ((Point2D.Float) pp.Values.get(vi)).getX());
                        vmlPathBuilder.append(",");
                        vmlPathBuilder.append((int) ((Point2D.Float) pp.Values.get(vi)).getY());
                        vi++;
                        break;
                    case 2:
                        vmlPathBuilder.append("m");
                        vmlPathBuilder.append((int) ((Point2D.Float) pp.Values.get(vi)).getX());
                        vmlPathBuilder.append(",");
                        vmlPathBuilder.append((int) ((Point2D.Float) pp.Values.get(vi)).getY());
                        vi++;
                        break;
                    case 1:
                        vmlPathBuilder.append("c");

                        vmlPathBuilder.append((int) ((Point2D.Float) pp.Values.get(vi)).getX());
                        vmlPathBuilder.append(",");
                        vmlPathBuilder.append((int) ((Point2D.Float) pp.Values.get(vi)).getY());
                        vmlPathBuilder.append(",");
                        vmlPathBuilder.append((int) ((Point2D.Float) pp.Values.get(vi + 1)).getX());
                        vmlPathBuilder.append(",");
                        vmlPathBuilder.append((int) ((Point2D.Float) pp.Values.get(vi + 1)).getY());
                        vmlPathBuilder.append(",");
                        vmlPathBuilder.append((int) ((Point2D.Float) pp.Values.get(vi + 2)).getX());
                        vmlPathBuilder.append(",");
                        vmlPathBuilder.append((int) ((Point2D.Float) pp.Values.get(vi + 2)).getY());
                        vi = vi + 3;
                        break;
                    case 3:
                        vmlPathBuilder.append("x");
                        break;
                    case 4:
                        vmlPathBuilder.append("e");
                        break;
                }
            } catch (IndexOutOfBoundsException ie) {
                break;
            }
        }
        String vmlPath = vmlPathBuilder.toString();
        // The path always ends with e, so an empty segment list yields "e".
        if (!vmlPath.endsWith("e")) {
            vmlPathBuilder.append("e");
        }
        return vmlPathBuilder.toString();
    }
}
