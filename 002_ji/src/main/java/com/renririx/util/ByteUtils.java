/*
 * Static helpers convert between byte arrays and Java numbers, bit arrays, hex strings and binary
 * strings. Most multi-byte readers mask each byte with 0xFF to stop sign extension, then combine
 * the bytes in little-endian order unless told otherwise. The overloads that take only an offset
 * default to little-endian. The BitArray helpers can be chained: BitArrayCopy cuts out a run of
 * bits, BitArraySwap reverses each 8-bit group in place, and BitArrayToUInt32 weighs bit i as 2^i.
 * No reader checks bounds, so an offset too near the array end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.renririx.util;

import com.renririx.util.datatypes.BitArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ByteUtils
{
    
    /**
     * Values up to 0xFFFFF are just cast. Above that, only the low 16 bits are kept and turned
     * into -(0x10000 - low): u = 0x1FFFFF keeps 0xFFFF and gives -(0x10000 - 0xFFFF) = -1.
     */
    public static int CastLongToSignedInt(long u) {
        int v = (int)u;
        if (u > 0xFFFFFL) {
            u = u & 0xFFFFL;
            v = (int)(0x10000L - u);
            v = -1 * v;
        }
        return v;
    }

    /**
     * Only exactly 1 gives true; 0, 2 or -1 all give false, so this is not a nonzero test.
     */
    public static boolean ByteToBool(byte value)
    {
        switch (value)
        {
            case 1:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only when every bit of mask is set in value; a zero mask always gives true.
     */
    public static boolean BitmaskToBool(int value, int mask)
    {
        return (value & mask) == mask;
    }
    public static boolean BitmaskToBool(long value, long mask)
    {
        return (value & mask) == mask;
    }

    /**
     * bitMask must be nonzero, because a zero mask never gets a 1 in bit 0 and the loop does not
     * end. For example, value 0xB4 with mask 0x30 masks to 0x30, then four shifts give 3.
     */
    public static int BitmaskToInt(int value, int bitMask)
    {
        // Shift the masked value down until the lowest mask bit is at position 0.
        int mask = value & bitMask;
        while ((bitMask & 1) == 0)
        {
            bitMask = bitMask >> 1;
            mask = mask >> 1;
        }
        return mask;
    }

    public static final long ToUInt32(byte[] b, int offset) {
        return ToUInt32(b,offset,true);
    }
    /**
     * The final & 0xFFFFFFFFL widens the int to its unsigned value, since the int is negative when
     * the top byte is 0x80 or more: little-endian bytes 00 00 00 80 give 2147483648.
     */
    public static final long ToUInt32(byte[] b, int offset,boolean littleEndian) {

        long v = 0;
        int b1 = 0xFF & b[offset];
        int b2 = 0xFF & b[offset+1];
        int b3 = 0xFF & b[offset+2];
        int b4 = 0xFF & b[offset + 3];

        if (littleEndian) {
            v = ((b4 << 24 | b3 << 16 | b2 << 8 | b1) & 0xFFFFFFFFL);
        }else {
            v = ((b1 << 24 | b2 << 16 | b3 << 8 | b4) & 0xFFFFFFFFL);
        }
        return v;
    }
    
    public static final int ToInt32(byte[] b, int offset) {
    	return ToInt32(b, offset, true);
    }
    /**
     * Same byte layout as ToUInt32 but without the widening mask, so the top bit becomes the sign:
     * FF FF FF FF gives -1.
     */
    public static final int ToInt32(byte[] b, int offset, boolean littleEndian) {

        int v = 0;
        int b1 = 0xFF & b[offset];
        int b2 = 0xFF & b[offset+1];
        int b3 = 0xFF & b[offset+2];
        int b4 = 0xFF & b[offset+3];

        if (littleEndian) {
            v = (b4 << 24 | b3 << 16 | b2 << 8 | b1);
        }
        else {
            v = (b1 << 24 | b2 << 16 | b3 << 8 | b4);
        }
        return v;
    }

    /**
     * Both bytes are masked and nothing narrows the result, so it always lies in 0..65535.
     */
    public static final int read2BytesAsInt(byte[] b, int offset, boolean littleEndian) {

        int v = 0;
        int b1 = 0xFF & b[offset];
        int b2 = 0xFF & b[offset+1];

        if (littleEndian) {
            v = (b2 <<8 | b1);
        }
        else {
            v = (b1 << 8 | b2);
        }
        return v;
    }

    public static final short ToInt16(byte[] b, int offset) {
        return ToInt16(b,offset,true);
    }
    
    /**
     * The short cast keeps the sign: little-endian FE FF forms 0xFFFE, which reads as -2.
     */
    public static final short ToInt16(byte[] b, int offset,boolean littleEndian) {

        short v = 0;
        int b1 = 0;
        int b2 = 0;
        
        b1 = 0xFF & b[offset];
        b2 = 0xFF & b[offset+1];

        if (littleEndian) {
            v = (short) (b2 << 8 | b1);
        }
        else {
            v = (short) (b1 << 8 | b2);
        }
        return v;
    }

    

    /**
     * One line per 16 bytes: the hex offset, then each byte as two hex digits after a space, for
     * example "0 0A FF".
     */
    public static String GetHashDump(byte[] bytes)
    {
        StringBuilder hashDump = new StringBuilder(Integer.toHexString(0));
        int dataPerLine = 16;
        int currentCount = 0;

        Byte[] b = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            b[i] = new Byte(bytes[i]);
        }

        for (int i = 0; i < bytes.length; i++)
        {
            // A newline and the next hex offset are written only before a further byte. So 17
            // bytes end with a line "10 XX", and exactly 16 bytes leave no trailing empty line.
            if (currentCount == dataPerLine)
            {
                currentCount = 0;
                hashDump.append("\n");
                hashDump.append(Integer.toHexString(i));
            }

            hashDump.append(String.format(" %02X", b[i]));
            currentCount += 1;
        }
        return hashDump.toString();
    }

    /// <summary>
    ///     Extracts bitarray from bitarray
    /// </summary>
    /// <param name="ba">Input bitarray</param>
    /// <param name="pos_x">Starting index starting from 0</param>
    /// <param name="pos_y">Number of bits to be extracted</param>
    public static BitArray BitArrayCopy(BitArray ba, int pos_x, int pos_y)
    {
        // The result has length pos_y, and its bit k holds bit pos_x+k of ba; a negative pos_y
        // throws NegativeArraySizeException.
        boolean[] bits = new boolean [pos_y];

        int local_index = 0;
        for (int i = pos_x; i < pos_y + pos_x; i++)
        {
            bits[local_index++] = ba.get(i);
        }

        return new BitArray(bits);
    }

    /// <summary>
    ///     Converts a bitarray to uint32
    ///     LITTLE ENDIAN: Most significant byte is on the right side
    /// </summary>
    /// <param name="ba">Input bitarray</param>
    public static long BitArrayToUInt32(BitArray ba)
    {
        // Index 0 is the least significant bit: bits true, false, true sum to 1 + 4 = 5.
        double result = 0;
        for (int iterator = 0; iterator < ba.length(); iterator++)
            if (ba.get(iterator))
                result += Math.pow(2, iterator);

        return (long)result;
    }

    /// <summary>
    ///     Changes MSB of each byte to LSB
    /// </summary>
    public static BitArray BitArraySwap(BitArray ba)
    {
        // Each pass reverses one 8-bit group in place, and the same ba is returned. The loop steps
        // by 8 and always touches 8 positions, so a length that is not a multiple of 8 reaches
        // past the last bit.
        boolean[]temp =new boolean[8];
        for (int bits = 0; bits < ba.length(); bits += 8)
        {
            for (int counter = 0; counter < 8; counter++)
                temp[counter] = ba.get(bits + counter);

            // ByteRverse changes temp itself and returns it, so this assignment keeps the same
            // array.
            temp = ByteRverse(temp);

            for (int counter = 0; counter < 8; counter++)
                ba.set(bits + counter,temp[counter]);
        }

        return ba;
    }

    /**
     * Reverses the first 8 elements through a scratch copy, writes them back into input and
     * returns input; input needs at least 8 elements.
     */
    static boolean[] ByteRverse(boolean[] input)
    {
        boolean[] result =new boolean [8];
        for (int i = 0, index = 7; i < 8; i++, index--)
            result[index] = input[i];

        for (int i = 0; i < 8; i++)
            input[i] = result[i];

        return input;
    }

    /**
     * Bytes are added as signed values, so {0x7F, 0xFF} sums to 127 + (-1) = 126.
     */
    public static int ArraySum(byte[] b)
    {
        int t = 0;
        for (int a = 0; a < b.length; a++)
            t += b[a];

        return t;
    }

    /**
     * Byte 0 holds the lowest 8 bits, so 0x12345678 gives 78 56 34 12.
     */
    public static byte[] GetBytes(int i)
    {
        byte[] b = new byte[4];

        for (int a = 0; a <= 3; a++)
            b[a] = (byte) ((i >> (a * 8)) & 0xff);

        return b;
    }

    public static String getHexString(byte b) throws Exception
    {
        // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, leaving two
        // zero-padded lowercase digits: 0x0A gives "0a".
        return Integer.toString((b&0xff) + 0x100, 16).substring(1);
    }

    /**
     * Joins two lowercase digits per byte, then keeps only the first six characters, which is the
     * first three bytes. With fewer than three bytes, substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String getHexString(byte[] b) throws Exception {
        String result = "";
        for (int i=0; i < b.length; i++) {
            result +=
                    Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result.substring(0,6);
    }

   /**
    * Same per-byte encoding as getHexString, but the whole string is returned.
    */
   public static String getHexString16b(byte[] b) throws Exception {
        String result = "";
        for (int i=0; i < b.length; i++) {
            result +=
                    Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }


    /**
     * Reads the low two bytes of i, as GetBytes lays them out, as an unsigned 16-bit value. With
     * littleEndian true this equals i & 0xFFFF; with false the bytes swap, so 0x1234 gives 0x3412.
     */
    public static int FixedPointNumber(int i, boolean littleEndian)
    {
        byte[] b2 = GetBytes(i);

        return ToUInt16(b2, 0, littleEndian);
    }

    public static byte LowerByteOfInt(int number)
    {
        return (byte)(number & 0xFF);
    }

    public static byte HigherByteOfInt(int number)
    {
        // Keeps only bits 8 to 15: 0x12345678 gives 0x56.
        return (byte)((number & 0xFF00) >> 8);
    }

    /**
     * Maps -128..-1 to 128..255 by adding 0x100, which matches b & 0xFF.
     */
    public static int UnsignedByte(byte b)
    {
        if (b >= 0)
        {
            return b;
        }
        else
        {
            return 0x100 + (b);
        }
    }

    /**
     * The masked value sits in a signed byte, so >>= sign-extends it: value 0x80 with mask 0x80
     * gives -1. A zero bitMask never leaves the loop.
     */
    public static int BitmaskToByte(byte value, int bitMask)
    {
        byte mask = (byte) (value & bitMask);

        while ((bitMask & 1) != 1)
        {
            bitMask >>= 1;
            mask >>= 1;
        }

        return mask;
    }

    public static Double ToDouble(byte[] b, int offset)
    {
        return null;
    }

    public static String ToChar(byte[] b, int offset)
    {
        return "";
    }

    public static char ToUInt16(byte[] b, int offset)
    {
        return ToUInt16(b, offset, true);
    }

    /**
     * char is an unsigned 16-bit type, so FF FF gives 65535 and no result is negative.
     */
    public static char ToUInt16(byte[] b, int offset, boolean littleEndian)
    {
        char v = 0;
        int b1 = 0;
        int b2 = 0;

        b1 = 0xFF & b[offset];
        b2 = 0xFF & b[offset + 1];

        if (littleEndian){
        v = (char) (b2 << 8 | b1);
        }
        else {
        v = (char) (b1 << 8 | b2);
        }

        return v;
    }

    /**
     * The bytes are swapped inside each 16-bit half and then read little-endian, which gives
     * b2<<24 | b3<<16 | b0<<8 | b1: 01 02 03 04 gives 0x03040102. The int is widened to long, so a
     * third byte of 0x80 or more makes it negative.
     */
    public static long ToInt32BE(byte[] b, int offset)
    {
        byte[] temp = {
            b[offset + 1],
            b[offset + 0],
            b[offset + 3],
            b[offset + 2]
        };

        return ToInt32(temp, 0);
    }

    /**
     * Swapping two bytes and reading them little-endian is a big-endian read: 01 02 gives 0x0102.
     */
    public static short ToInt16BE(byte[] b, int offset)
    {
        byte[] temp = { b[offset + 1], b[offset + 0] };

        return ToInt16(temp, 0);
    }

    /**
     * Eight bytes, least significant first, like the int overload.
     */
    public static byte[] GetBytes(long value)
    {
        byte[] b = new byte[8];
        for (int a = 0; a < b.length; a++)
        {
            b[a] = (byte) ((value >> (a * 8)) & 0xff);
        }
        return b;
    }

    /**
     * Only the first element's type is checked, and a non-Byte first element returns null. An
     * empty list throws on get(0). A later non-Byte element throws ClassCastException, and a null
     * one throws NullPointerException on unboxing.
     */
    public static byte[] arrayLitToByteArray(ArrayList lit){
    	if(lit.get(0) instanceof Byte){
    	byte[] b = new byte[lit.size()];
    		for (int a=0; a<lit.size();a++){
    			b[a] = (Byte) lit.get(a);
    		}
    		return b;
    	}
		return null;
    }

    /**
     * Reads only the first two bytes, as a big-endian signed short widened to int: FF FE gives -2.
     * Fewer than two bytes throws BufferUnderflowException.
     */
    public static int byteArrayToInt(byte[] b)
    {
        ByteBuffer tempBuffer = java.nio.ByteBuffer.wrap(b);

        tempBuffer.order(ByteOrder.BIG_ENDIAN);

        return tempBuffer.getShort();
    }

    public static final long byteToUInt32(byte b)
    {
        long v = 0;
        // The shift binds before &, so the unsigned byte moves up 8 bits and the mask leaves it
        // unchanged: 0x12 gives 0x1200.
        v = (0xFF & b) <<8  & 0xFFFFFFFFL;

        return v;
    }

    public static final int byteToUInt(byte b) {

        int result = 0xFF & b;

        return result;

    }

    /**
     * In the little-endian branch arr[0] is the least significant byte. Lengths over
     * 4 overflow the int shifts.
     */
    public static final int byteArrayToInt32(byte[] b,boolean littleEndian) {
        int v = 0;
        int[] arr = new int[b.length];
        for(int a=0;a<b.length;a++){
          arr[a]=0xFF & b[a];
        }
        
        // Each branch ORs every unsigned byte into its place. The i>0 and last-element tests only
        // skip a zero shift. Big-endian 01 02 gives 0x0102, and little-endian gives 0x0201.
        if (littleEndian) {
            for(int i=arr.length-1; i>=0; i--){
            int ab =0;
                if(i>0){
                ab = (i*8);
                }
                 v |= arr[i] << ab;

            }
        } else {

            int i=arr.length-1;
            for(int b0=0; b0<arr.length; b0++){
              if(b0==arr.length-1){
                  v |= arr[b0];
               }
               else{
                  v |= arr[b0] << (i*8);
                }
                i--;
          }
        }
        return v;
    }

    public static int getIntFromHexa(String hexa) {
       // parseInt with radix 16 accepts a leading minus sign. It throws NumberFormatException for
       // a "0x" prefix or for values above 7FFFFFFF, such as "FFFFFFFF".
       return  Integer.parseInt(hexa, 16);
    }

    public static int convert2BytesToSignedInt(byte[] data){
       int value = 0;

       // data[0] is shifted as a signed byte, so its sign fills the top bits: FF 00 gives -256.
       value |= data[0] << 8;

       byte second = data[1];
       if (second < 0)
       {
           // 0x100 + second is the unsigned byte value; ORing the negative byte itself would set
           // every upper bit.
           int temp = 0x100 + second;
           value |= temp;
       }
       else
       {
           value |= second;
       }

       return value;
   }

    /**
     * data[0] is sign-extended from bit 23 upward, so the result is a signed 24-bit value. data[1]
     * and data[2] are added unsigned.
     */
    public static int convert3BytesToSignedInt(byte[] data){
       int value = 0;

       // For example, FF FF FF gives -1 and 7F FF FF gives 8388607.
       value |= data[0] << 16;
       value |= (data[1] & 0xFF) << 8;

       byte third = data[2];
       if (third < 0)
       {
           int temp = 0x100 + third;
           value |= temp;
       }
       else
       {
           value |= third;
       }

       return value;
   }

    /**
     * Bits are written most significant first within each byte: {0x05} gives "00000101".
     */
    public static String toBinary( byte[] bytes )
    {
        StringBuilder sb = new StringBuilder(bytes.length * 8);
        for( int i = 0; i < 8*bytes.length; i++ )
            sb.append((bytes[i/8] << i%8 & 0x80) == 0 ? '0' : '1');
        return sb.toString();
    }

    /**
     * The inverse of toBinary: characters fill each byte from its top bit, so "101" gives one byte
     * 0xA0 and any short last byte is padded with low zeros. An empty string gives an empty array,
     * and any character other than '0' or '1' throws IllegalArgumentException.
     */
    public static byte[] fromBinary(String s)
    {
        int sLen = s.length();
        byte[] toReturn = new byte[(sLen + Byte.SIZE - 1) / Byte.SIZE];
        char c;
        for( int i = 0; i < sLen; i++ )
            if( (c = s.charAt(i)) == '1' )
                toReturn[i / Byte.SIZE] = (byte) (toReturn[i / Byte.SIZE] | (0x80 >>> (i % Byte.SIZE)));
            else if ( c != '0' )
                throw new IllegalArgumentException();
        return toReturn;
    }

}
