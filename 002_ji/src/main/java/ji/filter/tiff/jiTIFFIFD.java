package ji.filter.tiff;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import valritor.logging.jiLogManager;

/**
 * A TIFF IFD contains a set of TIFF tags that define page characteristics in a
 * TIFF file.
 */
public class jiTIFFIFD {

    /**
     * offset to this IFD
     */
    public int offset = 0;
    /**
     * number of dir tags in this IFD
     */
    public int count = 0;
    /**
     * page number of this IFD
     */
    public int pageNumber = -1;
    /**
     * number of pages as defined in the IFD
     */
    public int IFDDefinedNumPages = -1;
    /**
     * indicates a subpage of a page
     */
    public boolean subPage = false;
    /**
     * used to indicate if page was saved as a jpeg
     */
    public boolean savedAsJPEG = false;
    /**
     * used to indicate if page is a thumbnail
     */
    public boolean savedAsThumbnail = false;
    /**
     * indicates that when the tiff was saved the page was resized
     */
    public boolean resizedWhenSaved = false;
    /**
     * indicates that when the tiff was saved the page was re-compressed
     */
    public boolean recompressedWhenSaved = false;
    /**
     * indicates if page was saved as jpeg7
     */
    public boolean savedAsJpeg7 = false;

    /**
     * Keys are tag ids as decimal strings, so each tag has at most one entry.
     */
    private Hashtable<String, jiTIFFDir> dirs = null;

    /**
     * Pending removals, applied to another IFD by removeFromIFD.
     */
    private Hashtable<String, jiTIFFDir> removeDirs = null;
    /**
     * Pending additions, applied to this IFD by mergeAdditionalDirs.
     */
    private Hashtable<String, jiTIFFDir> additionalDirs = null;

    /**
     * array of strips
     */
    public jiTIFFStrip[] strips = null;

    public int newOffset;
    /**
     * tag extensions to the standard tiff tags
     */
    public Vector<jiTIFFTagMarker> tagExtensions = null;

    public int stripOffset = 0;
    public boolean extension = true;

    public int jpegHeader = 0;
    public int jpegHeaderLength = 0;
    public byte[] jpegHeaderData = null;

    public long interchangeOffset = 0;
    public long interchangeLengthOffset = 0;

    /**
     * offset in file of jpeg arrays of tables offsets
     */
    public long jpegACTableOffsets = 0;
    public long jpegDCTableOffsets = 0;
    public long jpegQTableOffsets = 0;

    /**
     * byte data of the jpeg tables
     */
    public byte[][] jpegQTablesData = null;
    public byte[][] jpegDCTablesData = null;
    public byte[][] jpegACTablesData = null;

    /**
     * addDir.
     */
    public final void addDir(jiTIFFDir dir) {
        if (dirs == null) {
            dirs = new Hashtable<String, jiTIFFDir>();
        }
        // A dir with an existing tag replaces the earlier entry.
        if (getDirByTag(dir.tag) != null) {
            dirs.remove("" + dir.tag);
        }
        dirs.put("" + dir.tag, dir);
    }

    /**
     * getDir.
     *
     * @param tag a int
     * @return a {@link jiTIFFDir} object.
     */
    public final jiTIFFDir getDir(int tag) {
        // Same lookup as getDirByTag.
        if (dirs != null) {
            return dirs.get("" + tag);
        }
        return null;
    }

    /**
     * getDirByTag.
     *
     * @param tag a int
     * @return a {@link jiTIFFDir} object.
     */
    public final jiTIFFDir getDirByTag(int tag) {
        if (dirs != null) {
            return dirs.get("" + tag);
        }
        return null;
    }

    /**
     * removeDirByTag.
     *
     * @param tag a int
     */
    public final void removeDirByTag(int tag) {
        if (dirs != null) {
            dirs.remove("" + tag);
        }
    }

    /**
     * getNumDirs.
     *
     * @return a int
     */
    public final int getNumDirs() {
        if (dirs != null) {
            return dirs.size();
        }
        return 0;
    }

    /**
     * returns dirs in ascending order
     */
    public final jiTIFFDir[] getDirsInAscendingOrder() {
        // Returns null, not an empty array, when no dir has been added or after clearDirs.
        if (this.dirs == null) {
            return null;
        }
        try {
            jiTIFFDir dirArray[] = new jiTIFFDir[dirs.size()];
            String keys[];
            int n = 0;
            Enumeration<?> enumeration = dirs.keys();
            keys = new String[dirs.size()];
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                keys[n++] = key;
            }
            // Keys are compared as numbers because string order would put "1000" before "256".
            // Keys are always built from int tags, so parseInt succeeds.
            Arrays.sort(keys, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    int t1 = Integer.parseInt(s1);
                    int t2 = Integer.parseInt(s2);
                    return (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
                }
            });

            for (int i = 0; i < keys.length; i++) {
                dirArray[i] = dirs.get(keys[i]);
            }
            return dirArray;

        } catch (Exception e) {

            // Any failure returns null. The stack trace is printed only when filter tracing is on.
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Sorts the array into ascending order with a stable merge sort.
     *
     * @param a the array to be sorted.
     */
    public static void sort(String[] a) {
        // Stable lexicographic sort in place. For example, "256" and "1000" come out as "1000",
        // "256". aux must start as a copy of a because mergeSort swaps the roles of the two arrays
        // at each level.
        String aux[] = a.clone();
        mergeSort(aux, a, 0, a.length, 0);
    }

    /**
     * Src is the source array that starts at index 0 Dest is the (possibly
     * larger) array destination with a possible offset low and high are the
     * indices in dest to end sort off is the offset to generate corresponding
     * low, high in src.
     */
    private static void mergeSort(String[] src, String[] dest, int low, int high, int off) {
        //length is the number of elements to be sorted
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < 7) {
            // Ranges shorter than 7 are sorted by insertion directly in dest.
            for (int i = low; i < high; i++) {
                for (int j = i; j > low && (dest[j - 1].compareTo(dest[j]) > 0);
                        j--) {
                    swap(dest, j, j - 1);
                }
            }
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        //source start, end positions in src
        low += off;
        high += off;
        //middle of source
        int mid = (low + high) >> 1;
        mergeSort(dest, src, low, mid, -off);
        mergeSort(dest, src, mid, high, -off);

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (src[mid - 1].compareTo(src[mid]) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            // Taking from the left half on ties keeps equal strings in their original order.
            if (q >= high || p < mid && src[p].compareTo(src[q]) <= 0) {
                dest[i] = src[p++];
            } else {
                dest[i] = src[q++];
            }
        }
    }

    /**
     * Swap the values at position a, b.
     */
    private static void swap(Object[] x, int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /**
     * clearDirs.
     */
    public final void clearDirs() {
        try {
            // Sets dirs to null, so getNumDirs then returns 0 and getDirsInAscendingOrder returns
            // null.
            if (dirs != null) {
                dirs.clear();
                dirs = null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    /**
     * adds a tiff tag to the collection of tags to be removed from a tiff.
     */
    public final void addRemove(jiTIFFDir dir) {
        if (removeDirs == null) {
            removeDirs = new Hashtable<String, jiTIFFDir>();
        }
        if (removeDirs.get("" + dir.tag) != null) {
            removeDirs.remove("" + dir.tag);
        }
        removeDirs.put("" + dir.tag, dir);
    }

    /**
     * removes all the tags held in the remove collection of this tiff ifd from
     * the target tiff ifd.
     */
    public final void removeFromIFD(jiTIFFIFD target) {
        // Removes each listed tag from target, then clears this set, so a second call does nothing
        // until more removals are added.
        if (removeDirs == null) {
            return;
        }

        Enumeration<?> e = removeDirs.elements();
        while (e.hasMoreElements()) {
            jiTIFFDir t = (jiTIFFDir) e.nextElement();
            target.removeDirByTag(t.tag);
        }
        clearRemove();
    }

    /**
     * clears the tiff tags that will be removed from the tiff tag list
     */
    public final void clearRemove() {
        try {
            if (removeDirs != null) {
                removeDirs.clear();
                removeDirs = null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    /**
     * adds an additional directory to this IFD additional dirs are merged with
     * other dirs by method #mergeAdditionalDirs.
     */
    public final void addAdditionalDir(jiTIFFDir dir) {
        if (additionalDirs == null) {
            additionalDirs = new Hashtable<String, jiTIFFDir>();
        }
        if (getAdditionalDirByTag(dir.tag) != null) {
            additionalDirs.remove("" + dir.tag);
        }
        additionalDirs.put("" + dir.tag, dir);
    }

    /**
     * merges additional tiff dirs added by method #addAdditionalDir into current
     * tiff ifd.
     */
    public final void mergeAdditionalDirs() {
        // Each additional dir replaces any existing dir with the same tag. The additional set is
        // emptied afterwards.
        if (additionalDirs != null) {
            Enumeration<?> e = additionalDirs.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                addDir(additionalDirs.get(key));
            }
            clearAdditionalDirs();
        }
    }

    private final jiTIFFDir getAdditionalDirByTag(int tag) {
        if (additionalDirs != null) {
            return additionalDirs.get("" + tag);
        }
        return null;
    }

    private final void clearAdditionalDirs() {
        try {
            if (additionalDirs != null) {
                additionalDirs.clear();
                additionalDirs = null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    /**
     * releaseResources.
     */
    public void releaseResources() {
        // Drops the current, additional and pending-removal dirs. Strips and JPEG data are left
        // untouched.
        clearDirs();
        clearAdditionalDirs();
        clearRemove();
    }
}
