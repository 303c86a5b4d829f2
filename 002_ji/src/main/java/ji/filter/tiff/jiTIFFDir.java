package ji.filter.tiff;

import java.util.HashMap;
import java.util.Map;

import ji.res.jiMsg;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Holds a single TIFF directory entry (tag)
 */
public class jiTIFFDir {

    /**
     * tag id from TIFF file
     */
    public int tag;
    /**
     * type of TIFF tag
     */
    public int type;

    /**
     * in a data section these are the number of entries, ie for a long array
     *
     */
    public int count;
    /**
     * offset of the data, or the data itself if it is 4 bytes or less.
     */
    public int offset;
    /**
     * single value of the tag
     */
    public int intValue;
    /**
     * Holds multi-value data read out of line: an Integer array, a String array, a String or a
     * Double.
     */
    public Object objectValue;

    public int dblNumerator;
    public int dblDenominator;

    /**
     * Built once on first use and then shared by all instances. Names are resolved with the
     * httpSession of the first caller, and later sessions receive those same strings.
     */
    private static Map<Integer, String> tagNamesIndex;

    private String strName;

    public int tagOffset;

    @Override
    public String toString() {
        // Example: tag 256, type 3, value 1024 gives "256-3/1024".
        return tag + "-" + type + "/" + intValue;
    }

    public jiTIFFDir() {
    }

    /**
     * get tag name at request time
     */
    public final String getTagName(String httpSession) {
        // Cached per instance, so the first session to ask decides the stored name.
        if (strName == null) {
            strName = getTagName(tag, httpSession);
        }
        return strName;
    }

    public static final String getTagName(int id, String httpSession) {
        String name = null;
        try {
            switch (id) {
                // These four ids are resolved on every call from their own message keys and never
                // enter the shared index.
                case 332:
                    return jiMsg.strRes(jiMsgConstants.TIFFInkset, httpSession);
                case 512:
                    return jiMsg.strRes(jiMsgConstants.TIFFjpegProc, httpSession);
                case 515:
                    return jiMsg.strRes(jiMsgConstants.TIFFjpegRestart, httpSession);
                case 530:
                    return jiMsg.strRes(jiMsgConstants.TIFFjpegSubSample, httpSession);
                default:
                    if (tagNamesIndex == null) {
                        Map<Integer, String> map = new HashMap<Integer, String>();
                        for (int i = 0; i < jiTIFFConst.tiffTagIds.length; i++) {
                            try {
                                String s = jiMsg.strRes(jiTIFFConst.tiffTagIds[i][1], httpSession);
                                map.put(jiTIFFConst.tiffTagIds[i][0], s);
                            } catch (Exception e) {
                                jiLogManager.handleException(httpSession, e);
                            }
                        }
                        tagNamesIndex = map;
                    }
                    name = tagNamesIndex.get(id);
                    break;
            }
        } catch (Exception e) {
            jiLogManager.handleException(httpSession, e);
        }
        // null when the id is unknown or the lookup failed.
        return name;
    }

    public jiTIFFDir(int tag) {
        this.tag = tag;
    }

    public jiTIFFDir(int tag, int type, int value) {
        this.tag = tag;
        this.type = type;
        this.intValue = value;
    }

    public jiTIFFDir(int tag, int type, Integer[] values) {
        this.tag = tag;
        this.type = type;
        // A single value goes to intValue with count 0. Otherwise the array is kept in objectValue
        // with count set to its length. An empty array takes that branch with count 0. values must
        // not be null.
        if (values.length == 1) {
            this.intValue = values[0];
            this.count = 0; //determines if it's an Integer[] or int
        } else {
            this.objectValue = values;
            this.count = values.length;
        }
    }

    public jiTIFFDir(int tag, int type, int v0, int v1, int v2) {
        this(tag, type, new Integer[]{v0, v1, v2});
    }

}
