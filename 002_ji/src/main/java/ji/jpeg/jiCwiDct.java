package ji.jpeg;

/**
 * Integer inverse DCT for 8x8 JPEG blocks.
 * 
 * A 2-D IDCT is done by a 1-D IDCT on each row followed by a 1-D IDCT on each
 * column.
 */

public final class jiCwiDct {

	private int[] intblock;
	private static final int ROW = 8, COL = 8;
	private static final int W3 = 2408, W6 = 1108;
	private static final int W7 = 565, sW1W7 = 3406, dW1W7 = 2276, sW3W5 = 4017,
			dW3W5 = 799, sW2W6 = 3784, dW2W6 = 1568;

	public jiCwiDct() {
		intblock = new int[64];
	}

	/**
	 * Applies the 8x8 IDCT to a block of coefficients.
	 * 
	 * @param input
	 *            64 coefficients in row order
	 * @param output
	 *            The IDCT'ed samples, level shifted by 128 and clamped to
	 *            0..255, indexed [column][row]
	 */
	final void IDCTXfrm(int[] input, int[][] output) {
		int[] block = intblock;

		// This loop runs only once, since bx steps by ROW from 0. The copy therefore reads all 64
		// inputs in row order.
		for (int bx = 0; bx < ROW; bx += ROW) {
			for (int i = 0; i < ROW; i++) {
				int ix = i << 3, ixx = i * ROW + bx;
				for (int j = 0; j < COL; j++)
					block[ix + j] = input[ixx + j];
			}

			// do eight rows
			idctrow1(0);
			idctrow1(8);
			idctrow1(16);
			idctrow1(24);
			idctrow1(32);
			idctrow1(40);
			idctrow1(48);
			idctrow1(56);

			// now the columns
			idctcol1(0);
			idctcol1(1);
			idctcol1(2);
			idctcol1(3);
			idctcol1(4);
			idctcol1(5);
			idctcol1(6);
			idctcol1(7);

			for (int i = 0; i < ROW; i++) {
				int offset = i << 3;
				for (int j = 0; j < COL; j++) {
					// Sample data is in bias form...added 128
					int value = (int) (block[offset + j] + 0.5 + 128.0);
					// output is indexed [column][row]
					output[j][i] = value > 255 ? 255 : value < 0 ? 0 : value;
				}
			}
		}

	}

	/**
	 * Row pass. It keeps 8 fractional bits, so the result stays scaled by 256 for the column pass.
	 * The +128 on the DC term rounds the final >> 8.
	 */
	private final void idctrow1(int i) {
		int[] blk = intblock;
		int x0 = (blk[0 + i] << 11) + 128;
		int x1 = blk[4 + i] << 11;
		int x2 = blk[6 + i];
		int x3 = blk[2 + i];
		int x4 = blk[1 + i];
		int x5 = blk[7 + i];
		int x6 = blk[5 + i];
		int x7 = blk[3 + i];

		// first stage
		int x8 = x0 + x1;
		x0 -= x1;
		x1 = W6 * (x2 + x3);
		x2 = x1 - sW2W6 * x2;
		x3 = x1 + dW2W6 * x3;
		x1 = W7 * (x4 + x5);
		x4 = x1 + dW1W7 * x4;
		x5 = x1 - sW1W7 * x5;
		x1 = W3 * (x7 + x6);
		x6 = x1 - dW3W5 * x6;
		x7 = x1 - sW3W5 * x7;

		// second stage
		x1 = x8 + x3;
		x8 -= x3;
		x3 = x0 + x2;
		x0 -= x2;
		x2 = x4 + x6;
		x4 -= x6;
		x6 = x5 + x7;
		x5 -= x7;

		// third stage, 181 / 256 ~ 1 / sqrt(2)
		x7 = (181 * (x4 + x5) + 128) >> 8;
		x4 = (181 * (x4 - x5) + 128) >> 8;

		// fourth stage
		blk[0 + i] = x1 + x2;
		blk[1 + i] = x3 + x7;
		blk[2 + i] = x0 + x4;
		blk[3 + i] = x8 + x6;
		blk[7 + i] = x1 - x2;
		blk[6 + i] = x3 - x7;
		blk[5 + i] = x0 - x4;
		blk[4 + i] = x8 - x6;

		// last stage: descale
		blk[0 + i] >>= 8;
		blk[1 + i] >>= 8;
		blk[2 + i] >>= 8;
		blk[3 + i] >>= 8;
		blk[4 + i] >>= 8;
		blk[5 + i] >>= 8;
		blk[6 + i] >>= 8;
		blk[7 + i] >>= 8;
	}

	/**
	 * The column pass must run after all eight rows, because it reads values each row pass has
	 * written.
	 */
	private final void idctcol1(int i) {

		int[] blk = intblock;

		// The rows left 8 fractional bits. The << 8 and the later >> 3 give a total scale of 2^14,
		// and 8192 is half of that, so the >> 14 rounds.
		int x0 = (blk[0 + i] << 8) + 8192;
		int x1 = blk[32 + i] << 8;
		int x2 = blk[48 + i];
		int x3 = blk[16 + i];
		int x4 = blk[8 + i];
		int x5 = blk[56 + i];
		int x6 = blk[40 + i];
		int x7 = blk[24 + i];

		// first stage, the + 4 rounds the following >> 3
		int x8 = x0 + x1;
		x0 -= x1;
		x1 = W6 * (x2 + x3) + 4;
		x2 = (x1 - sW2W6 * x2) >> 3;
		x3 = (x1 + dW2W6 * x3) >> 3;
		x1 = W7 * (x4 + x5) + 4;
		x4 = (x1 + dW1W7 * x4) >> 3;
		x5 = (x1 - sW1W7 * x5) >> 3;
		x1 = W3 * (x7 + x6) + 4;
		x6 = (x1 - dW3W5 * x6) >> 3;
		x7 = (x1 - sW3W5 * x7) >> 3;

		// second stage
		x1 = x8 + x3;
		x8 -= x3;
		x3 = x0 + x2;
		x0 -= x2;
		x2 = x4 + x6;
		x4 -= x6;
		x6 = x5 + x7;
		x5 -= x7;

		// third stage, 181 / 256 ~ 1 / sqrt(2)
		x7 = (181 * (x4 + x5) + 128) >> 8;
		x4 = (181 * (x4 - x5) + 128) >> 8;

		// fourth stage
		blk[0 + i] = x1 + x2;
		blk[8 + i] = x3 + x7;
		blk[16 + i] = x0 + x4;
		blk[24 + i] = x8 + x6;
		blk[56 + i] = x1 - x2;
		blk[48 + i] = x3 - x7;
		blk[40 + i] = x0 - x4;
		blk[32 + i] = x8 - x6;

		// last stage: descale
		blk[0 + i] >>= 14;
		blk[8 + i] >>= 14;
		blk[16 + i] >>= 14;
		blk[24 + i] >>= 14;
		blk[32 + i] >>= 14;
		blk[40 + i] >>= 14;
		blk[48 + i] >>= 14;
		blk[56 + i] >>= 14;
	}
}
