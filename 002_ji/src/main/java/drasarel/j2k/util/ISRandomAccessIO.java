/*
 * Adapts a jiFileRead to the RandomAccessIO interface so callers can read from it. Position, seek,
 * length and skip calls pass straight to the file. Multi-byte values are built big-endian from
 * successive single-byte read() calls. Failures in getPos and length come back as 0, while seek
 * and skipBytes rethrow them as a bare IOException. Every write method throws "read-only".
 */
package drasarel.j2k.util;

import drasarel.j2k.io.RandomAccessIO;

import java.io.EOFException;
import java.io.IOException;

import ji.io.jiFileRead;

/**
 *  make the IS interface the same as the RandomAccessIO interface
 */
public class ISRandomAccessIO implements RandomAccessIO {

    private jiFileRead is;
    private int len ;


    public ISRandomAccessIO( jiFileRead is , int len ) {
        this.is = is ;
        this.len = len ;
   
    }

    /*
     *  close the underlying file and release it
     */    
    public void close () throws java.io.IOException
    {
        try {
            // Any error from closing is swallowed; the reference is then cleared either way.
            is.close();
        } catch ( Exception ex ) {  /* ignore */ }
        is = null ;
    }

    // Input

    // access functions

    /*
     *  Get the current position
     */
    public int getPos() throws java.io.IOException
    {
        try {
            // The file pointer is narrowed to int to match the interface's int positions.
            return( (int)is.getFilePointer() ) ;
        } catch ( Exception ex ) { return( 0 ) ; }
    }


    /*
     *  skip to a new position in the file
     */
    public void seek( int pos ) throws java.io.IOException
    {
        try {
            is.seek( pos ) ;
        } catch ( Exception ex ) {
            // The cause is not attached, so callers see only an IOException with no message.
            throw new java.io.IOException() ; 
        }
    }


    /* 
     *  get the length of the data being read 
     */
    public int length() throws java.io.IOException
    {
        try {
            return( (int)is.length() ) ;
        } catch ( Exception ex ) { return( 0 ) ; }
    }


    /*
     *  read a byte 
     */
    public int read() throws java.io.IOException
    {
        int read = 0;
        read = is.read();
        if (read == -1) {
            throw new EOFException();
        }
        // A value of -1 has already been turned into EOFException, so the mask keeps the result
        // within 0 to 255.
        return read & 0xFF ;
    }

    /*
     *  read a buffer full of data 
     */
    public void readFully( byte[] buf , int off , int len ) throws java.io.IOException
    {
        /*
         *  loop while we are still reading data 
         *  and no error and we have not filled the buffer
        */
        int read = 0 ;
        // Each call may return fewer bytes than asked, so off moves forward and len shrinks until
        // one call returns exactly the remaining count. For example, with len 10, a first read of
        // 4 leaves off+4 and len 6, and a second read of 6 ends the loop. A -1 leaves the loop and
        // raises EOFException.
        while ( ( ( read = is.read( buf , off , len ) ) > - 1 ) &&
                  read != len ) {
            if ( read < len ) {
                len -= read ;
                off += read ;
            }
        }
        if (read == -1) {
            throw new EOFException();
        }
    }

    public int getByteOrdering()
    {
        // The multi-byte readers below always take the most significant byte first.
        return 0;
    }



    /*
     *  read a byte 
     */
    public byte readByte() throws java.io.IOException
    {
        return((byte)read());
    }

    public int readUnsignedByte() throws java.io.IOException
    {
        return read();
    }

    /*
     *  read a short 
     */
    public short readShort() throws java.io.IOException
    {
        
        // Java evaluates operands left to right, so the first byte read becomes the high byte.
        // Bytes 0x12 then 0x34 give 0x1234.
        return((short)((read() << 8) | read() ));

    }

    /*
     *  read a short
     */
    public int readUnsignedShort() throws java.io.IOException
    {   
       
        return ((read() << 8) | read() );
    }

    /*
     *  read an int 
     */
    public int readInt() throws java.io.IOException
    {
       // Bytes FF FF FF FE give the signed int -2.
       return read() << 24 | read() << 16 | read() << 8 | read();
    }

    /*
     *  read an unsigned int  
     */
    public long readUnsignedInt() throws java.io.IOException
    {
       // Masking with 0xFFFFFFFFL drops the sign extension, so bytes FF FF FF FE give 4294967294
       // instead of -2.
       return ( 0xFFFFFFFFL &
              ( read() << 24 | read() << 16 | read() << 8 | read() ));
    }

    /*
     *  read a long 
     */
    public long readLong() throws java.io.IOException
    {
        // Each byte is widened to long before shifting. An int shift by 56 would use only the low
        // five bits of the count and shift by 24.
        return (((long)read() << 56) |
                ((long)read() << 48) |
                ((long)read() << 40) |
                ((long)read() << 32) |
                ((long)read() << 24) |
                ((long)read() << 16) |
                ((long)read() << 8 ) |
                read());
    }

    /*
     * read a java float 
     */
    public float readFloat() throws java.io.IOException
    {
        return(Float.intBitsToFloat(read() << 24 | read() << 16 | read() << 8 | read()));
    }

    /*
     * read a java double 
     */
    public double readDouble() throws java.io.IOException
    {
        return(Double.longBitsToDouble((long)read() << 56 | 
                                        (long)read() << 48 | 
                                        (long)read() << 40 |
                                        (long)read() << 32 | 
                                        (long)read() << 24 |  
                                        (long)read() << 16 | 
                                        (long)read() << 8 | 
                                        (long)read()));
    }


    /* 
     * skip bytes from the inputstream 
     */
    public int skipBytes(int n) throws java.io.IOException
    {
        try { 
            // n is reported as the number skipped, and the value returned by skip is not
            // consulted.
            is.skip(n) ;
            return( n ) ;
        } catch ( Exception ex ) { 
            throw new java.io.IOException(); 
        }
    }



    // Output

    public void flush()
    {
    }


    public void write(int b) throws java.io.IOException
    {
        // The adapter only reads, so every write method fails while flush does nothing.
        throw new java.io.IOException( "read-only" );
    }

    public void writeByte(int v) throws java.io.IOException
    {
        throw new java.io.IOException( "read-only" );
    }

    public void writeShort(int v) throws java.io.IOException
    {
        throw new java.io.IOException( "read-only" );
    }

    public void writeInt(int v) throws java.io.IOException
    {
        throw new java.io.IOException( "read-only" );
    }


    public void writeLong(long v) throws java.io.IOException
    {
        throw new java.io.IOException( "read-only" );
    }

    public void writeFloat(float v) throws java.io.IOException
    {
        throw new java.io.IOException( "read-only" );
    }

    public void writeDouble(double v) throws java.io.IOException
    {
        throw new java.io.IOException( "read-only" );
    }


}
