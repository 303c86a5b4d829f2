package ji.wang;

/**
 * Numbers in Wang annotation marks: stored little-endian (Intel order) in four bytes. Files
 * written with 16-bit integers keep the value in the low two bytes.
 */
public final class jiMarkAttributes {

    /** The integer size of files written with 16-bit integers. */
    public static final int INT_SIZE_16 = 2;

    private jiMarkAttributes() {
    }

    /**
     * The value of four bytes read in file order.
     *
     * @param b0 first byte (lowest)
     * @param b1 second byte
     * @param b2 third byte
     * @param b3 fourth byte (highest)
     * @param intSize the integer size of the file, 2 or 4
     */
    public static int convertInt(int b0, int b1, int b2, int b3, int intSize) {
        if (intSize == INT_SIZE_16) {
            // Only b0 and b1 are used. The short cast sign-extends: 0xFF, 0xFF gives -1, not
            // 65535.
            return (short) ((b0 & 0xff) | ((b1 & 0xff) << 8));
        }
        // Each byte is masked so negative arguments do not sign-extend into the higher bytes:
        // 0x10, 0x27, 0, 0 gives 10000.
        return (b0 & 0xff) | ((b1 & 0xff) << 8) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 24);
    }

    /** Writes the value into four bytes of the buffer at offset, lowest byte first. */
    public static byte[] unconvertInt(byte[] buffer, int offset, int value) {
        // The buffer needs offset + 4 bytes. All four are written even for 16-bit files, and the
        // same buffer is returned.
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
        return buffer;
    }
}
