/*
 * Reads the values of TIFF directory entries into jiTIFFDir objects. readDirValue decodes values
 * small enough to sit in the entry's offset word, choosing bytes or halves by bit 0 of the
 * reader's swap flags. Larger values go through populateDirWithData to readDirData, which seeks to
 * the entry's offset, reads by type and restores the file pointer. Results pass through the public
 * fields dblNumerator, dblDenominator and objectValue before being copied to the dir. Annotation
 * bytes and long arrays over 100 entries are spilled to cache temp files, and annotation file
 * names are appended to tempFiles.
 */
package ji.filter.tiff;

import java.util.List;

import ji.io.SwapFileReadInterface;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileSwap;
import ji.io.jiFileUtils;

import valritor.io.jiCacheFile;

/**
 * Provides methods to read data from the TIFF (Tag Image File Format) file.
 */
public class jiTIFFDataReader {

    //records temp files created during read
    private final List<String> tempFiles;
    /**
     * When true, out-of-line values are read only for tags listed in the first column of
     * jiTIFFConst.tiffTagIds; other entries get no data.
     */
    private final boolean readKnownTagsOnly;
    /**
     * Supplies temp file names for annotation data and for large long arrays.
     */
    private final jiCacheFile cacheFile;
    private final String parentId;

    /*
     * Provides methods to read data from the TIFF (Tag Image File Format) file.
     * @param readKnownTagsOnly - if true, only known tiffTagIds are read
     * @param tempFiles - if not null, keeps a record of temp files created during read
     */
    public jiTIFFDataReader(jiCacheFile cacheFile, List<String> tempFiles, boolean readKnownTagsOnly, String parentId) {
        // A null cacheFile falls back to the cache file looked up by parentId.
        if (cacheFile == null) {
            this.cacheFile = jiCacheFile.getCacheFile(parentId);
        } else {
            this.cacheFile = cacheFile;
        }
        this.tempFiles = tempFiles;
        this.readKnownTagsOnly = readKnownTagsOnly;
        this.parentId = parentId;
    }

    /**
     * determines the value held in a tag. If the amount of data required is <=
     * 4 bytes, the data itself is stored in the dir offset: Use this value
     * (intValue) if single value or method populateDirWithData to read
     * multi-values.
     */
    public final void readDirValue(SwapFileReadInterface swapReader, jiTIFFDir dir) throws Exception {
        // Total bytes are count times the width of the type, so two shorts (4 bytes) fit inline
        // while three do not.
        if (dir.count * jiTIFFConst.dataWidth[dir.type] <= 4) {
            switch (dir.type) {
                case 1:
                case 7:
                    // Only one byte is kept in intValue: the byte at position count of the packed
                    // word, counted from the top byte when bit 0 of the swap flags is set and from
                    // the low byte otherwise. For example, count 2 with no swap on 0x00CCBBAA
                    // gives 0xBB.
                    if ((swapReader.getSwap() & 1) > 0) {
                        switch (dir.count) {
                            case 2:
                                dir.intValue = (dir.offset >> 16) & 0xff; //swap double word
                                break;
                            case 3:
                                dir.intValue = (dir.offset >> 8) & 0xff; //swap double word
                                break;
                            case 4:
                                dir.intValue = dir.offset & 0xff; //swap double word
                                break;
                            case 1:
                            default:
                                dir.intValue = (dir.offset >> 24) & 0xff;
                                break;
                        }
                    } else {
                        switch (dir.count) {
                            case 2:
                                dir.intValue = (dir.offset >> 8) & 0xff; //swap double word
                                break;
                            case 3:
                                dir.intValue = (dir.offset >> 16) & 0xff; //swap double word
                                break;
                            case 4:
                                dir.intValue = (dir.offset >> 24) & 0xff; //swap double word
                                break;
                            case 1:
                            default:
                                dir.intValue = dir.offset & 0xff;
                                break;
                        }
                    }
                    break;
                case 3:
                    // Two shorts become an Integer[] in objectValue and one short goes to
                    // intValue. With the swap bit the low half comes first, so 0x00030002 gives
                    // [2, 3] or 2; without it, the result is [3, 2] or 3.
                    if ((swapReader.getSwap() & 1) > 0) {
                        switch (dir.count) {
                            case 2:
                                dir.objectValue = new Integer[]{new Integer(dir.offset & 0xffff), new Integer((dir.offset >> 16) & 0xffff)};
                                break;
                            case 1:
                            default:
                                dir.intValue = dir.offset & 0xffff;
                                break;
                        }
                    } else {
                        switch (dir.count) {
                            case 2:
                                dir.objectValue = new Integer[]{new Integer((dir.offset >> 16) & 0xffff), new Integer(dir.offset & 0xffff)};
                                break;
                            case 1:
                            default:
                                dir.intValue = (dir.offset >> 16) & 0xffff;
                                break;
                        }
                    }
                    break;
                default:
                    // Other types that fit, such as a single long, use the offset word unchanged.
                    dir.intValue = dir.offset;
                    break;
            }
        } else {
            // The tag must be found in the table; otherwise the method returns with the dir's
            // values untouched.
            if (readKnownTagsOnly) {
                for (int i = 0; i < jiTIFFConst.tiffTagIds.length; i++) {
                    if (jiTIFFConst.tiffTagIds[i][0] == dir.tag) {
                        populateDirWithData(swapReader, dir);
                        return;
                    }
                }
            } else {
                populateDirWithData(swapReader, dir);
            }
        }
    }

    /**
     * Scratch results written by readDirData and copied to the dir by populateDirWithData; nothing
     * here clears them between entries.
     */
    public int dblNumerator;
    public int dblDenominator;
    public Object objectValue;

    /**
     * read the data from a tiff dir and store it in this dir.
     */
    private final void populateDirWithData(SwapFileReadInterface swapReader, jiTIFFDir dir) throws Exception {
        readDirData(swapReader, dir);
        // Rational parts are copied only for a positive numerator; otherwise the dir keeps its own
        // values.
        if (dblNumerator > 0) {
            dir.dblNumerator = dblNumerator;
            dir.dblDenominator = dblDenominator;
        }
        dir.objectValue = objectValue;
    }

    /**
     * read data from a tiff dir. It is the callers responsibility to dispose of
     * double, integer, string array or integer array data.
     */
    private final Object readDirData(SwapFileReadInterface swapReader, jiTIFFDir dir) throws Exception {
        // The saved position is restored at the end, so the caller's sequential read of directory
        // entries resumes right after this entry.
        long fp = swapReader.getFilePointer();

        // A negative offset returns null without changing objectValue.
        if (dir.offset < 0) {
            return null;
        }
        // The product is taken in long so it cannot wrap. For example, 600000000 longs of 4 bytes
        // is 2.4e9 bytes, which is above Integer.MAX_VALUE, so the method yields null.
        if (dir.count < 0 || (long) dir.count * jiTIFFConst.dataWidth[dir.type] > Integer.MAX_VALUE) {
            objectValue = null;
            return null;
        }
        swapReader.seek((long) dir.offset);
        Integer[] iarray = null;
        switch (dir.type) {
            case 1:
            case 7:
                if (dir.tag == 32932 && tempFiles != null) {
                    //annotation data is saved to a temp file, the value holds its name
                    byte[] buf = new byte[dir.count];
                    swapReader.read(buf);
                    String temp = cacheFile.getTempFilename(true, "tt");
                    jiFile tf = jiFileFactory.get().createInstance(temp, true, false, 0, parentId);
                    tf.write(buf);
                    tf.close();
                    objectValue = new String[]{temp};
                    tempFiles.add(temp);
                } else {
                    // Each byte becomes one Integer via readByte.
                    iarray = new Integer[dir.count];
                    for (int i = 0; i < dir.count; i++) {
                        iarray[i] = new Integer(swapReader.readByte());
                    }
                    objectValue = iarray;
                }
                break;
            case 2:
                int w = jiTIFFConst.dataWidth[dir.type];
                int blen = dir.count * w;
                byte[] buf = new byte[blen];
                swapReader.read(buf, 0, blen);
                // Decoded with the platform default charset; trim drops leading and trailing
                // characters up to space, including NUL padding.
                objectValue = new String(buf).trim();
                break;

            case 3:
                // Each short is read with the reader's swap setting applied.
                Integer[] sarray = new Integer[dir.count];

                for (int i = 0; i < dir.count; i++) {
                    sarray[i] = new Integer(swapReader.readShort());
                }
                objectValue = sarray;
                break;

            case 4:
                boolean good = true;

                // Arrays over 100 longs are copied to a temp file and reopened through a
                // jiFileSwap given the same swap flags, so byte order matches. They are then read
                // back as ints and the file is deleted. Setting good to false skips the direct
                // read below; if anything throws, good stays true and the ints are read from
                // swapReader instead.
                if (dir.count > 100) {
                    try {
                        String filename = cacheFile.getTempFilename();
                        buf = new byte[dir.count * 4];
                        jiFile tf = jiFileFactory.get().createInstance(filename, true, false, 0, parentId);
                        swapReader.read(buf);
                        tf.write(buf);
                        tf.close();
                        jiFile tv = jiFileFactory.get().createInstance(filename, false, true, buf.length, parentId);
                        jiFileSwap tswap = new jiFileSwap(tv);
                        tswap.setSwap(swapReader.getSwap());

                        iarray = new Integer[dir.count];
                        for (int i = 0; i < dir.count; i++) {
                            iarray[i] = new Integer(tswap.readInt());
                        }
                        objectValue = iarray;

                        tswap.close();
                        tv.close();
                        jiFileUtils.delete(filename, parentId);
                        good = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (good) {
                    iarray = new Integer[dir.count];

                    for (int i = 0; i < dir.count; i++) {
                        iarray[i] = new Integer(swapReader.readInt());
                    }
                    objectValue = iarray;
                }
                break;

            default:
                // Rational types read two ints. With a positive denominator the value is their
                // quotient and both parts are kept, so 300/1 gives 300.0; otherwise the Double is
                // the numerator alone.
                int numerator = swapReader.readInt();
                int denominator = swapReader.readInt();
                double rational = numerator;

                if (denominator > 0) {
                    rational /= denominator;
                    dblNumerator = numerator;
                    dblDenominator = denominator;
                }
                objectValue = new Double(rational);
                break;
        }
        // Restoring fp matters because every branch above advanced the reader past the value data.
        swapReader.seek(fp);

        return objectValue;
    }

}
