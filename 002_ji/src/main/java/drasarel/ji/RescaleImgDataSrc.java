package drasarel.ji;

import drasarel.j2k.image.BlkImgDataSrc;
import drasarel.j2k.image.DataBlk;
import drasarel.j2k.image.ImgDataAdapter;

/**
 * The last stage of the JPEG 2000 decoding chain: hands on the component data of its source with
 * components deeper than 8 bits scaled down to 8 bits (keeping the fixed point), so the image is
 * shown from its most significant bits. abort stops further blocks being read.
 */
public class RescaleImgDataSrc extends ImgDataAdapter implements BlkImgDataSrc {

	private static final int OUTPUT_BITS = 8;

	private BlkImgDataSrc src;
	/**
	 * Volatile, as abort may be called from a thread other than the decoding one.
	 */
	private volatile boolean aborted;

	public RescaleImgDataSrc(BlkImgDataSrc src) {
		super(src);
		this.src = src;
	}

	/** The bits of component c as handed on: the source depth, at most 8. */
	@Override
	public int getNomRangeBits(int c) {
		// A 12-bit source is reported as 8 bits; a 1-bit component stays 1.
		return Math.min(OUTPUT_BITS, src.getNomRangeBits(c));
	}

	public int getFixedPoint(int c) {
		return src.getFixedPoint(c);
	}

	public DataBlk getInternCompData(DataBlk blk, int c) {
		return rescale(src.getInternCompData(blk, c), c);
	}

	public DataBlk getCompData(DataBlk blk, int c) {
		return rescale(src.getCompData(blk, c), c);
	}

	/**
	 * Shifts the samples of a deeper component right by the extra bits. The block is the
	 * source's, possibly shared, so a block from getInternCompData is copied before scaling.
	 */
	private DataBlk rescale(DataBlk blk, int c) {
		// For 12 bits the shift is 4, so 4095 becomes 255. The arithmetic shift keeps the sign of
		// signed samples.
		int shift = src.getNomRangeBits(c) - OUTPUT_BITS;
		// Checked after the source has read the block, so an abort during a long read takes effect
		// here.
		if (aborted) {
			throw new IllegalStateException("JPEG 2000 decoding aborted");
		}
		// Components of 8 bits or fewer and non-int blocks pass through unchanged.
		if (shift <= 0 || blk == null || blk.getDataType() != DataBlk.TYPE_INT) {
			return blk;
		}
		int[] data = (int[]) blk.getData();
		// A new array leaves the source's data untouched; only the w by h window starting at
		// offset is filled, the rest stays 0.
		int[] scaled = new int[data.length];
		for (int row = 0; row < blk.h; row++) {
			int start = blk.offset + row * blk.scanw;
			for (int i = start; i < start + blk.w; i++) {
				scaled[i] = data[i] >> shift;
			}
		}
		blk.setData(scaled);
		return blk;
	}

	/** Stops the decoding: the next block request fails. */
	public void abort() {
		aborted = true;
	}

	/** Drops the source chain. */
	public void releaseResources() {
		// After this no further data can be read through this object.
		src = null;
		imgdatasrc = null;
	}
}
