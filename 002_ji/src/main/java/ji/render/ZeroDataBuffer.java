/*
 * Provides a read-only buffer of the given type and size in which every element reads as zero;
 * writes throw UnsupportedOperationException.
 */
package ji.render;

import java.awt.image.DataBuffer;

public class ZeroDataBuffer extends DataBuffer {

	public ZeroDataBuffer(final int dataType, final int size) {
		super(dataType, size);
	}

	@Override
	public int getElem(final int bank, final int i) {
		return 0;
	}

	@Override
	public void setElem(final int bank, final int i, final int val) {
		throw new UnsupportedOperationException();
	}

}
