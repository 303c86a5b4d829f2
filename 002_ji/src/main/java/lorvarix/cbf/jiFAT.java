package lorvarix.cbf;

import java.util.ArrayList;
import java.util.List;

/**
 * A sector allocation table of a compound binary file: entry n holds the sector that follows
 * sector n in its chain. getSectAddress gives where a sector lies: for the FAT, in the file
 * after the header sector; the mini FAT gives offsets in the mini stream instead.
 */
public class jiFAT {

	public static final int FREESECT = -1;
	public static final int ENDOFCHAIN = -2;

	protected final byte[] fatData;
	protected final int sectorShift;
	protected final String name;

	public jiFAT(final byte[] fatData, final int shift, final String name) {
		this.fatData = fatData;
		this.sectorShift = shift;
		this.name = name;
	}

	public jiFAT(final byte[] fatData, final int shift) {
		this(fatData, shift, "jiFAT");
	}

	/** The sector after sect in its chain, or ENDOFCHAIN past the table. */
	public int getNext(int sect) {
		// Negative numbers such as FREESECT and ENDOFCHAIN end a chain. The long product keeps a
		// large sect from overflowing the bound check.
		if (sect < 0 || (long) sect * 4 + 4 > fatData.length) {
			return ENDOFCHAIN;
		}
		return jiCBFHeader.readInt(fatData, sect * 4);
	}

	/**
	 * The sectors of the chain starting at start. A chain that loops is cut off at the size of the
	 * table.
	 */
	public List<Integer> getChain(int start) throws java.io.IOException {
		List<Integer> chain = new ArrayList<Integer>();
		int limit = fatData.length / 4;
		for (int sect = start; sect >= 0; sect = getNext(sect)) {
			// A chain longer than the table has entries must revisit a sector, so it is reported
			// instead of looping forever.
			if (chain.size() > limit) {
				throw new java.io.IOException(name + ": sector chain loops");
			}
			chain.add(sect);
		}
		return chain;
	}

	/** The byte offset of sector sect. */
	protected long getSectAddress(long sect) {
		// The header takes the first sector, so with shift 9 sector 0 starts at byte 512 and
		// sector 3 at byte 2048.
		return (sect + 1) << sectorShift;
	}

	public long getAddress(int sect) {
		return getSectAddress(sect);
	}

	public int getSectorSize() {
		return 1 << sectorShift;
	}
}
