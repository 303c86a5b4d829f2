package com.fenrevia.image.dicom;

import java.util.ArrayList;
import java.util.List;

/**
 * One DICOM data element: tag (group in the high 16 bits), value representation, value length,
 * and where its data lies, each offset packing the file position in its high 32 bits and the
 * length in its low 32 bits.
 */
class DataElement {
	int tag;
	int vr;
	int vl;
	/**
	 * For example, position 256 and length 8 pack as (256L << 32) | 8.
	 */
	List<Long> dataOffsets = new ArrayList<>();
}
