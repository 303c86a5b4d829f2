package ji.filter.tiff;

/**
 * Holds information about a TIFF tag marker that is being read or written in a
 * tiff.
 */
public class jiTIFFTagMarker {

    public int marker = 0;

    public int IFDnum = 0;

    public int dirNum = 0;

    public int tagId = 0;

    public long fileOffet = 0;

    /**
     * The argument order (marker, tagId, IFDnum, dirNum, offset) differs from the field order, so
     * tagId must be passed second. offset is stored in fileOffet.
     */
    public jiTIFFTagMarker(int marker, int tagId, int IFDnum, int dirNum, long offset) {
        this.marker = marker;
        this.IFDnum = IFDnum;
        this.dirNum = dirNum;
        this.tagId = tagId;
        this.fileOffet = offset;
    }

}
