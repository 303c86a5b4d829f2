package ji.filter.tiff;

import valritor.res.jiMsgConstants;

/**
 * TIFF constants: the byte width of each field type and the message id naming each known tag.
 */
public final class jiTIFFConst {

	/**
	 * Constants only, so no instances. dataWidth is indexed directly by the field type of a
	 * directory entry, so index 0 and the unassigned 14 and 15 hold 1. For example, 3 RATIONAL
	 * values take 3 * dataWidth[5] = 24 bytes. tiffTagIds is kept in ascending tag order, from 254
	 * up to 32995.
	 */
	private jiTIFFConst() {
	}

	/**
	 * Bytes per value, indexed by field type: 1 BYTE, 2 ASCII, 3 SHORT, 4 LONG, 5 RATIONAL,
	 * 6 SBYTE, 7 UNDEFINED, 8 SSHORT, 9 SLONG, 10 SRATIONAL, 11 FLOAT, 12 DOUBLE, 13 IFD,
	 * 16 LONG8, 17 SLONG8, 18 IFD8. Unknown types count as one byte.
	 */
	public static final int[] dataWidth = {1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4, 1, 1, 8, 8, 8};

	/** Pairs of {tag, message id of its name}. */
	public static final int[][] tiffTagIds = {
		{254, jiMsgConstants.TIFFTAG_SUBFILETYPE},
		{255, jiMsgConstants.TIFFTAG_OSUBFILETYPE},
		{256, jiMsgConstants.TIFFTAG_IMAGEWIDTH},
		{257, jiMsgConstants.TIFFTAG_IMAGELENGTH},
		{258, jiMsgConstants.TIFFTAG_BITSPERSAMPLE},
		{259, jiMsgConstants.TIFFTAG_COMPRESSION},
		{262, jiMsgConstants.TIFFTAG_PHOTOMETRIC},
		{263, jiMsgConstants.TIFFTAG_THRESHHOLDING},
		{264, jiMsgConstants.TIFFTAG_CELLWIDTH},
		{265, jiMsgConstants.TIFFTAG_CELLLENGTH},
		{266, jiMsgConstants.TIFFTAG_FILLORDER},
		{269, jiMsgConstants.TIFFTAG_DOCUMENTNAME},
		{270, jiMsgConstants.TIFFTAG_IMAGEDESCRIPTION},
		{271, jiMsgConstants.TIFFTAG_MAKE},
		{272, jiMsgConstants.TIFFTAG_MODEL},
		{273, jiMsgConstants.TIFFTAG_STRIPOFFSETS},
		{274, jiMsgConstants.TIFFTAG_ORIENTATION},
		{277, jiMsgConstants.TIFFTAG_SAMPLESPERPIXEL},
		{278, jiMsgConstants.TIFFTAG_ROWSPERSTRIP},
		{279, jiMsgConstants.TIFFTAG_STRIPBYTECOUNTS},
		{280, jiMsgConstants.TIFFTAG_MINSAMPLEVALUE},
		{281, jiMsgConstants.TIFFTAG_MAXSAMPLEVALUE},
		{282, jiMsgConstants.TIFFTAG_XRESOLUTION},
		{283, jiMsgConstants.TIFFTAG_YRESOLUTION},
		{284, jiMsgConstants.TIFFTAG_PLANARCONFIG},
		{285, jiMsgConstants.TIFFTAG_PAGENAME},
		{286, jiMsgConstants.TIFFTAG_XPOSITION},
		{287, jiMsgConstants.TIFFTAG_YPOSITION},
		{288, jiMsgConstants.TIFFTAG_FREEOFFSETS},
		{289, jiMsgConstants.TIFFTAG_FREEBYTECOUNTS},
		{290, jiMsgConstants.TIFFTAG_GRAYRESPONSEUNIT},
		{291, jiMsgConstants.TIFFTAG_GRAYRESPONSECURVE},
		{292, jiMsgConstants.TIFFTAG_GROUP3OPTIONS},
		{293, jiMsgConstants.TIFFTAG_GROUP4OPTIONS},
		{296, jiMsgConstants.TIFFTAG_RESOLUTIONUNIT},
		{297, jiMsgConstants.TIFFTAG_PAGENUMBER},
		{300, jiMsgConstants.TIFFTAG_COLORRESPONSEUNIT},
		{301, jiMsgConstants.TIFFTAG_COLORRESPONSECURVE},
		{305, jiMsgConstants.TIFFTAG_SOFTWARE},
		{306, jiMsgConstants.TIFFTAG_DATETIME},
		{315, jiMsgConstants.TIFFTAG_ARTIST},
		{316, jiMsgConstants.TIFFTAG_HOSTCOMPUTER},
		{317, jiMsgConstants.TIFFTAG_PREDICTOR},
		{318, jiMsgConstants.TIFFTAG_WHITEPOINT},
		{319, jiMsgConstants.TIFFTAG_PRIMARYCHROMATICITIES},
		{320, jiMsgConstants.TIFFTAG_COLORMAP},
		{322, jiMsgConstants.TIFFTAG_TILEWIDTH},
		{323, jiMsgConstants.TIFFTAG_TILELENGTH},
		{324, jiMsgConstants.TIFFTAG_TILEOFFSETS},
		{325, jiMsgConstants.TIFFTAG_TILEBYTECOUNTS},
		{347, jiMsgConstants.TIFFTAG_JPEGTABLES},
		{513, jiMsgConstants.TIFFTAG_JPEGINTERCHANGEFORMAT},
		{514, jiMsgConstants.TIFFTAG_JPEGINTERCHANGEFORMATLENGTH},
		{519, jiMsgConstants.TIFFTAG_JPEGQTABLES},
		{520, jiMsgConstants.TIFFTAG_JPEGDCTABLES},
		{521, jiMsgConstants.TIFFTAG_JPEGACTABLES},
		{32995, jiMsgConstants.TIFFTAG_MATTEING},
	};
}
