package lorvarix.cbf;

/**
 * The 512 byte header of a compound binary file (OLE2 structured storage): signature, class id,
 * sector sizes, the locations of the directory, FAT, mini FAT and DIFAT, and the first 109 FAT
 * sector numbers. All values are little-endian.
 */
public class jiCBFHeader {

	/**
	 * The first eight bytes of the file must match this signature.
	 */
	public static final byte[] SIGNATURE = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1,
		0x1A, (byte) 0xE1};
	public static final int HEADER_SIZE = 512;
	/**
	 * The header holds only 109 FAT sector numbers. Any further ones sit in DIFAT sectors starting
	 * at firstDifatSector.
	 */
	private static final int HEADER_DIFAT_ENTRIES = 109;

	protected boolean validSignature;
	/** The class id as its 16 bytes in file order, grouped 4-2-2-2-6. */
	protected String clsid;

	protected int sectorShift;
	protected int miniSectorShift;
	protected int numFatSectors;
	protected int firstDirSector;
	protected int miniStreamCutoff;
	protected int firstMiniFatSector;
	protected int numMiniFatSectors;
	protected int firstDifatSector;
	protected int numDifatSectors;
	protected int[] difat;

	public jiCBFHeader(byte[] data) {
		// Shorter input is rejected before any read, so no offset up to 511 can run past the end.
		validSignature = data.length >= HEADER_SIZE;
		for (int i = 0; validSignature && i < SIGNATURE.length; i++) {
			validSignature = data[i] == SIGNATURE[i];
		}
		// When invalid, the numbers stay 0 and clsid and difat stay null.
		if (!validSignature) {
			return;
		}
		clsid = formatCLSID(data, 8);
		// Sector size is 1 << shift: 9 gives 512 bytes, 12 gives 4096.
		sectorShift = readShort(data, 0x1E);
		miniSectorShift = readShort(data, 0x20);
		numFatSectors = readInt(data, 0x2C);
		firstDirSector = readInt(data, 0x30);
		miniStreamCutoff = readInt(data, 0x38);
		firstMiniFatSector = readInt(data, 0x3C);
		numMiniFatSectors = readInt(data, 0x40);
		firstDifatSector = readInt(data, 0x44);
		numDifatSectors = readInt(data, 0x48);
		difat = new int[HEADER_DIFAT_ENTRIES];
		for (int i = 0; i < HEADER_DIFAT_ENTRIES; i++) {
			// The last entry starts at 0x4C + 108 * 4 = 0x1FC and ends at byte 512.
			difat[i] = readInt(data, 0x4C + i * 4);
		}
		// sector sizes outside 512 to 4096 bytes are not compound files
		validSignature = sectorShift >= 9 && sectorShift <= 12 && miniSectorShift > 0 && miniSectorShift < sectorShift;
	}

	public boolean isValid() {
		return validSignature;
	}

	public String getCLSID() {
		return clsid;
	}

	public int getSectorShift() {
		return sectorShift;
	}

	public int getSectorSize() {
		// Shift 9 gives 512, shift 12 gives 4096.
		return 1 << sectorShift;
	}

	public int getMiniSectorShift() {
		return miniSectorShift;
	}

	public int getNumFatSectors() {
		return numFatSectors;
	}

	public int getFirstDirSector() {
		return firstDirSector;
	}

	public int getMiniStreamCutoff() {
		return miniStreamCutoff;
	}

	public int getFirstMiniFatSector() {
		return firstMiniFatSector;
	}

	public int getFirstDifatSector() {
		return firstDifatSector;
	}

	public int getNumDifatSectors() {
		return numDifatSectors;
	}

	/** The FAT sector numbers held in the header. */
	public int[] getDifat() {
		// The header's own array, not a copy; it is null for an invalid header.
		return difat;
	}

	public static String formatCLSID(byte[] data, int offset) {
		StringBuilder s = new StringBuilder(36);
		for (int i = 0; i < 16; i++) {
			// Dashes go before bytes 4, 6, 8 and 10, giving 8-4-4-4-12 hex digits and 36
			// characters, printed in file order with no byte swapping.
			if (i == 4 || i == 6 || i == 8 || i == 10) {
				s.append('-');
			}
			s.append(String.format("%02X", data[offset + i] & 0xFF));
		}
		return s.toString();
	}

	public static int readInt(byte[] data, int offset) {
		// Needs offset + 4 bytes. The result is negative when the top bit of the fourth byte is
		// set.
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16)
				| ((data[offset + 3] & 0xFF) << 24);
	}

	public static int readShort(byte[] data, int offset) {
		// Unsigned, 0 to 65535.
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}
}
