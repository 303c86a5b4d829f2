package ji.font;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.util.jiResourceLocationUtils;

import valritor.io.jiBaseIOUtil;
import valritor.logging.jiLogManager;
import valritor.util.jiExtensionUtil;

/*
** takes a .ttc file, and with knowledge of
** the TrueType format, can crack open a
** higher-level TrueType file, and expose
** access to writing a single .ttf out of the data.
**
** WARNING This class does only basic bounds-checking,
** and is intended for use on TRUSTED font files only!
*/
public class jiTTCParser {
    
    public static final String strTTCfile = "ttc"; //$NON-NLS-1$
    
    private String sourceTTC = null;
    private RandomAccessFile buffer = null;
    int ttfCount = -1;
    private String parentId;
    
    /**
     * Nothing is opened here. The file is opened on the first getFontCount or extractFont.
     */
    public jiTTCParser(String sourceTTC,String parentId)
    {
        this.sourceTTC = sourceTTC;
        this.parentId = parentId;
    }
    
    /**
     * Return true if the file is a TTC file
     * 
     * @param sLogEntry entry contextual name
     * @param sResourceLocation  path location for the file
     * 
     * @throws Exception
     * 
     * @return true if the file is a ttc file, otherwise false
     * 
     */
    static public boolean isTTC(String sResourceLocation, String sLogEntry) throws Exception
    {
        InputStream is = null;
        String fontExtension = jiExtensionUtil.getExtension(sResourceLocation);
        // The extension is compared case-insensitively. Only a matching extension leads to the
        // 4-byte "ttcf" tag being read from the file itself.
        if (fontExtension != null && fontExtension.toLowerCase().equals(strTTCfile))
        {
            try
            {
                // if the file exists and is not a directory
                if (jiFileUtils.exists(sResourceLocation) && !jiBaseIOUtil.isDirectory(sResourceLocation))
                {
                    // open the file
                    is = new FileInputStream(sResourceLocation);
                    
                    // create storage variable
                    byte[] b = new byte[4];
                    
                    // if at least 4 bytes could be read
                    if (is.read(b, 0, 4) == 4)
                    {
                        // if the TTCF control is found, then return true
                        if (new String(b, 0, 4).equals("ttcf")) //$NON-NLS-1$
                            return true;
                    }
                }
            }
            finally
            {
                if (is != null)
                    is.close();
            }
        }
        
        return false;
    }
    
    public void close() {
        try {
            if(buffer != null)
                buffer.close();
        }
        catch(IOException e) {
            jiLogManager.handleException(parentId, e);
        }
    }
    
    public int getFontCount() {
        
        try {
            // if the ttf count is not set
            if(ttfCount == -1) {
                
                // open this file
                open();
                
                // get the ttf count
                ttfCount = getInt(buffer, 8);
                
            }
            
        }
        catch(IOException e) {
            // Resetting to -1 makes the next call try to open and read the header again.
            ttfCount = -1;
        }
        
        return ttfCount;
        
    }
    
    /**
     * The file is opened only once and then kept for later reads until close(). On a wrong tag it
     * is closed and nulled, so a later call starts over.
     */
    private void open() throws IOException {
        
        // if the buffer is null
        if(buffer == null) {
            
            // open a new random access file
            buffer = new RandomAccessFile(sourceTTC, "r"); //$NON-NLS-1$
            
            // create storage variable
            byte[] b = new byte[4];
            
            // if at least 4 bytes could be read
            if (buffer.read(b, 0, 4) == 4)
            {
                // if the TTCF control is not found
                if (!new String(b, 0, 4).equals("ttcf")) { //$NON-NLS-1$
                    
                    // close the buffer
                    buffer.close();
                    
                    // null the buffer
                    buffer = null;
                    
                    // throw not a TTC file
                    throw new IOException("Not a TTC file"); //$NON-NLS-1$
                    
                }
                
            }
        }
        
    }
    
    /*
     * Writes the font at the given index of the collection
     * to a standalone .ttf file: the offset table and table
     * directory are copied, each table is copied behind them,
     * padded to a 4-byte boundary, and its directory entry
     * gets the new offset and a recomputed checksum.
     */
    public void extractFont(int fontNum, String ttfPath, String fontType) throws IOException {
        
        // get the font count
        int fontCount = getFontCount();
        
        // if there are fonts, and the request font is valid
        if(fontCount > 0 && fontNum >= 0 && fontNum < fontCount) {
            
            // open the buffer
            open();
            
            long fileLength = buffer.length();
            
            // Get the offset of the requested ttf, and get size of the TableDirectory
            int offset =  getInt(buffer, 12+(fontNum*4));
            // Offsets are read as signed ints. A value with the top bit set comes out negative and
            // is rejected here.
            if (offset < 0 || offset + 12L > fileLength)
                throw new IOException("Invalid font offset");
            short numTables = getShort(buffer, offset+4);
            // An offset table is 12 bytes, followed by one 16-byte directory entry per table. The
            // sum is done in long so a large count cannot overflow before the comparison.
            if (numTables < 0 || offset + 12L + (numTables*16L) > fileLength)
                throw new IOException("Invalid table count");
            // This is the size of the header block copied to the start of the output. For 10
            // tables it is 12+10*16 = 172.
            int length = 12+(numTables*16); //offset table and table directory length
            long tablesLength = 0;
            
            // Calculate total size of all tables.
            for (int i = 0; i < numTables; i++)
            {
                // A directory entry holds the tag, the checksum (+4), the offset (+8) and the
                // length (+12). Entries start 12 bytes after the font's offset table.
                int tableTableOff = getInt(buffer, offset+12+8+(i*16)); //table i offset
                int tableTableLen = getInt(buffer, offset+12+12+(i*16)); //table i length
                if (tableTableOff < 0 || tableTableLen < 0 || (long)tableTableOff + tableTableLen > fileLength)
                    throw new IOException("Invalid table entry");
                // Each table takes its length rounded up to a multiple of 4 in the output. A
                // 13-byte table takes 16.
                tablesLength += ((tableTableLen+3L)&~3L); // Long align the length.
            }
            // Offsets written into the output directory are 32-bit, so the whole output must fit
            // in an int.
            if (length + tablesLength > Integer.MAX_VALUE)
                throw new IOException("Font too large");
            int totalLength = (int)(length + tablesLength);
            
            // Output file for the .ttf
            RandomAccessFile out = null;
            try {
                
                // open a new file write
                out = new RandomAccessFile(ttfPath, "rw");
                
                // Copy the offset table and the table directory
                arraycopy(buffer, offset, out, 0, length);
                
                // create storage variables
                int nTblDirOff = 12;
                // Tables are laid out in directory order, directly behind the copied directory.
                int nOutOffset = length;
                
                // Copy each table.
                // for each table in the number of table
                for ( int iTable = 0; iTable < numTables; iTable++ )
                {
                    int nTblOffset = getInt(buffer, offset+12+8+(iTable*16)); //table i offset
                    int nTableLength = getInt(buffer, offset+12+12+(iTable*16)); //table i length
                    
                    // The directory was copied to output position 0, so entry i sits at 12+16*i
                    // there. Its offset field is at +8 and its checksum field at +4.
                    putInt(out, nTblDirOff+8, nOutOffset); // Put table offset in the output.
                    arraycopy(buffer, nTblOffset, out, nOutOffset, nTableLength); // Then copy the table.
                    
                    // pad the out table
                    pad(out, nOutOffset + nTableLength, (((nTableLength+3)&~3)-nTableLength), 0);
                    
                    // Update the table checksum in the output header.
                    putInt(out, nTblDirOff+4, CalcTableChecksum(out, nOutOffset, nTableLength));
                    
                    // Long align the length.
                    int tableTableLen = ((nTableLength+3)&~3);
                    
                    // The next table starts on the 4-byte boundary after this one. This matches
                    // the rounding used when totalLength was computed.
                    nOutOffset += tableTableLen;
                    nTblDirOff += 16;
                }
            }
            finally {
                if(out != null)
                    out.close();
            }
            
        }
        else if(fontCount == -1) {
            
            // getFontCount returns -1 when the file could not be opened or its header could not be
            // read.
            throw new IOException("Unable to determine font count");
            
        }
        // if the font number is not valid
        else if(fontNum < 0 || fontNum > fontCount) {
            
            throw new IOException("Invalid font index");
            
        }
        
    }
    
    private final int CalcTableChecksum(RandomAccessFile data, int offset, int length) throws IOException
    {
        int Sum = 0;
        int i,j;
        // The sum runs over big-endian 32-bit words, covering the length rounded up to a multiple
        // of 4. Overflow of Sum wraps modulo 2^32, as int addition does in Java.
        int nLen = ((length+3)&~3);
        byte bytes[] = new byte[Math.min(10000, nLen)];
        
        int nRead;
        
        // Seek to the start of the data
        data.seek(offset);
        
        // While data exists...
        while(nLen > 0) {
            
            // Read a page worth at a time.
            nRead = data.read(bytes, 0, Math.min(10000, nLen));
            
            // If data did not exist, get out of here.
            if(nRead == -1)
                break;
            
            nLen -= nRead;
            
            j = 0;
            
            // This runs ceil(nRead/4) times. For nRead 8, i takes 4 and 0, giving two words at j =
            // 0 and 4.
            for(i = nRead - 4; i > -4; i -= 4 ) {
                
                Sum += getInt(bytes, j);
                j += 4;
                
            }
            
        }
        return Sum;
    }
    
    private final void pad(RandomAccessFile data, int offset, int length, int value) throws IOException
    {
        int i;
        for (i=0; i<length; i++) {
            putInt(data, offset+i, value);
        }
    }
    
    /**
     * This is a shared scratch buffer for putInt, getInt and getShort on files. Its contents are
     * only meaningful until the next such call.
     */
    static byte[] arr = new byte[4];
    private final void putInt(RandomAccessFile data, int offset, int value) throws IOException
    {
        // Every write goes to an absolute position. The seek is checked before the 4 bytes are
        // written big-endian.
        data.seek(offset);
        
        // if the position with in the file didn't move
        if(data.getFilePointer() != offset) {
            
            // throw an exception
            throw new IOException("Failed to seek");
            
        }
        
        arr[0] = (byte)(value >>> 24);
        arr[1] = (byte)(value >>> 16);
        arr[2] = (byte)(value >>> 8);
        arr[3] = (byte)value;
        
        data.write(arr, 0, 4);
    }
    
    private final void pad(byte data[], int offset, int length, byte value)
    {
        int i;
        for (i=0; i<length; i++) data[i+offset] = value;
    }
    private final void arraycopy(RandomAccessFile src,
            int srcPos,
            RandomAccessFile dst,
            int dstPos,
            int length) throws IOException
    {
        // Both wrappers share the underlying RandomAccessFile objects and are not closed. Closing
        // the input wrapper would close the source file held in buffer.
        InputStream i = new BufferedInputStream(new RandomAccessFileInputStream(src, srcPos), Math.max(1, Math.min(10000, srcPos)));
        OutputStream o = new BufferedOutputStream(new RandomAccessFileOutputStream(dst, dstPos), Math.max(1, Math.min(10000, length)));
        // Exactly length bytes are piped from srcPos to dstPos.
        jiIOUtil.pipe(i, o, 10000, length);
        // The flush is needed because BufferedOutputStream may still hold the tail of the copy.
        o.flush();
    }
    private final void arraycopy(RandomAccessFile src,
            int srcPos,
            byte dst[],
            int dstPos,
            int length) throws IOException
    {
        src.seek(srcPos);
        
        // if the position was not moved
        if(src.getFilePointer() != srcPos) {
            
            // throw an exception
            throw new IOException("Could not seek to position");
            
        }
        
        // read data into the dst
        if(src.read(dst, dstPos, length) != length) {
            
            // throw an exception
            throw new IOException("Could not copy all data");
            
        }
        
    }
    private final void arraycopy(byte src[],
            int srcPos,
            byte dst[],
            int dstPos,
            int length)
    {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }
    
    /*
     * Get fun and interesting data from
     * the byte array. All integers in the
     * structure are stored in big-endian format,
     * so these will give those values irrespective
     * of the native format.
     */
    public static final int getInt(byte data[], int offset)
    {
        return (
                ((0xff & data[offset])<<24) |
                ((0xff & data[offset+1])<<16) |
                ((0xff & data[offset+2])<<8) |
                (0xff & data[offset+3]));
    }
    
    public final int getInt(RandomAccessFile data, int offset) throws IOException
    {
        data.seek(offset);
        
        // if the position was not set
        if(data.getFilePointer() != offset) {
            
            // throw an exception
            throw new IOException("Failed to seek");
            
        }
        
        // read data
        if(data.read(arr, 0, 4) == 4) {
            return (
                    ((0xff & arr[0])<<24) |
                    ((0xff & arr[1])<<16) |
                    ((0xff & arr[2])<<8) |
                    (0xff & arr[3]));
        }
        
        throw new IOException("Unable to read from file (EOF)");
        
    }
    
    public static final void putInt(byte data[], int offset, int value)
    {
        data[offset+0] = (byte)(value >>> 24);
        data[offset+1] = (byte)(value >>> 16);
        data[offset+2] = (byte)(value >>> 8);
        data[offset+3] = (byte)value;
    }
    
    public static final void putInt(OutputStream out, int offset, int value) throws IOException
    {
        out.write((byte)(value >>> 24));
        out.write((byte)(value >>> 16));
        out.write((byte)(value >>> 8));
        out.write((byte)value);
    }
    
    public static final short getShort(byte data[], int offset)
    {
        return (short)(((0xff & data[offset])<<8) |
                (0xff & data[offset+1]));
    }
    
    /**
     * The value is read as a signed short. numTables above 32767 therefore comes out negative and
     * is rejected by the caller.
     */
    public static final short getShort(RandomAccessFile data, int offset) throws IOException
    {
        data.seek(offset);
        
        // if the position was not set
        if(data.getFilePointer() != offset) {
            
            // throw an exception
            throw new IOException("Failed to seek");
            
        }
        
        // if the array was loaded
        if(data.read(arr, 0, 2) == 2) {
            return (short)(((0xff & arr[0])<<8) |
                    (0xff & arr[1]));
        }

        throw new IOException("Unable to read from file (EOF)");
        
    }
    
    
    /*
     * Calculate the TableChecksum for the given in-memory TTF image.
     */
    public static final int CalcTableChecksum(byte[] data, int offset, int length)
    {
        int Sum = 0;
        
        // This is the in-memory form of the same word sum. data must hold bytes up to offset plus
        // length rounded up to 4.
        int nLen = ((length+3)&~3) / 4;
        
        while (nLen-- > 0) { Sum += getInt(data, offset); offset+=4; }
        
        return Sum;
    }

    public String getSourceFontFileName() {
        return jiResourceLocationUtils.getFilename(sourceTTC);
    }

    public class RandomAccessFileOutputStream extends OutputStream
    {
        private RandomAccessFile raf;

        /**
         * Writes go to the file's current pointer. Any other seek on the same file between writes
         * moves where they land.
         */
        public RandomAccessFileOutputStream(RandomAccessFile f, int offset) throws IOException
        {
            this(f);
            f.seek(offset);
        }

        protected RandomAccessFileOutputStream(RandomAccessFile f)
        {
            this.raf = f;
        }

        public void write(int b) throws IOException
        {
            raf.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            raf.write(b, off, len);
        }

        public void write(byte[] b) throws IOException
        {
            raf.write(b);
        }
    }

    public final class RandomAccessFileInputStream extends InputStream
    {
        private RandomAccessFile raf;
        private long end;
        private long mark = 0;

        public RandomAccessFileInputStream(RandomAccessFile f, int offset) throws IOException
        {
            this(f);
            f.seek(offset);
            // The mark starts at the construction offset, so reset() before any mark() returns
            // there.
            mark = offset;
        }

        protected RandomAccessFileInputStream(RandomAccessFile f) throws IOException
        {
            end = f.length();
            this.raf = f;
        }
        
        public int read() throws IOException
        {
            return raf.read();
        }

        public int read(byte[] b) throws IOException
        {
            return raf.read(b);
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            return raf.read(b, off, len);
        }

        public void close() throws IOException
        {
            raf.close();
        }

        public int available()
        {
            try
            {
                // end is the file length taken at construction. Bytes appended later are not
                // counted.
                return (int)(end-raf.getFilePointer());
            }
            catch (IOException err)
            {
                return -1;
            }
        }

        public void mark(int readlimit)
        {
            try
            {
                mark = raf.getFilePointer();
            }
            catch (IOException err)
            {
                throw new RuntimeException(err.toString());
            }
        }

        public boolean markSupported()
        {
            return true;
        }

        public void reset() throws IOException
        {
            raf.seek(mark);
        }

        public long skip(long n) throws IOException
        {
            return (long)raf.skipBytes((int)(n&0xFFFFFFFF));
        }
    }
}
