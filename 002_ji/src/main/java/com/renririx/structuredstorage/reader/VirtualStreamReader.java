/*
 * Adapts either a VirtualStream or an in-memory ByteInputStream to IStreamReader. Each constructor
 * sets one source and nulls the other. The typed readers fetch a fixed number of bytes from
 * whichever source is set and decode them. ReadUByte and ReadDouble decode locally, and the
 * integer readers go through ByteUtils. Position, length and seeking are forwarded in the same
 * either-or way.
 */
package com.renririx.structuredstorage.reader;

import com.renririx.util.ByteInputStream;
import com.renririx.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class VirtualStreamReader implements IStreamReader {
    public VirtualStreamReader(VirtualStream baseStream) {
        BaseStream = baseStream;
        byteStream = null;

    }

    public VirtualStreamReader(ByteInputStream byteInputStream) {
        this.byteStream = byteInputStream;
        BaseStream  = null;

    }

    public VirtualStreamReader(byte[] buffer) {
        // Wraps the whole array, so its count equals buffer.length.
        this(new ByteInputStream(buffer, buffer.length));
    }

    /**
     * The constructors leave exactly one of these two sources non-null.
     */
    public VirtualStream BaseStream;
    ByteInputStream byteStream;


    @Override
    public final int Read(byte[] bytes) {
        return Read(bytes, 0, bytes.length);
    }

    @Override
    public final int Read(byte[] bytes, int count) {
        // Unlike the three-argument form, this reads only from BaseStream, starting at buffer
        // offset 0.
        return BaseStream.Read(bytes, 0, count);
    }

    public int read() throws IOException {
        return 0;
    }

    @Override
    public int PeekChar() {
        return 0;
    }

    @Override
    public int Read() {
        return 0;
    }

    @Override
    public int Read(byte[] bytes, int offset, int count) {


        // When both are set, byteStream is used and BaseStream is skipped.
        if (null != byteStream)
            return byteStream.read(bytes, offset, count);
        if (null != BaseStream)
            return BaseStream.Read(bytes, offset, count);
        return 0;
    }

    @Override
    public int Read(char[] chars, int offset, int count) {

        return 0;
    }

    @Override
    public boolean ReadBoolean() {
        return false;
    }

    @Override
    public byte ReadByte() {
        byte [] b = new byte[1];
        if (BaseStream != null)
            BaseStream.Read(b, 0, 1);
        if (byteStream != null)
            byteStream.read(b, 0, 1);
        // Read counts are ignored, so when nothing was read the byte stays 0.
        return b[0];
    }

    /**
     * reads 1 byte, promoted to int
     * @return the byte as an unsigned value
     */
    public int ReadUByte() {
        byte [] b = new byte[1];
        if (BaseStream != null)
            BaseStream.Read(b, 0, 1);
        if (byteStream != null)
            byteStream.read(b, 0, 1);

        int ret = b[0];
        // Undoes sign extension: 0xF0 reads as -16 and becomes 240.
        if (ret < 0)
            ret += 256;
        return ret;
    }

    @Override
    public byte[] ReadBytes(int count) {
        // The array always has length count, and any unread tail stays zero.
        byte [] b = new byte[count];
        if (BaseStream != null)
            BaseStream.Read(b, 0, count);
        if (byteStream != null)
            byteStream.read(b, 0, count);
        return b;
    }

    @Override
    public char ReadChar() {
        return 0;
    }

    @Override
    public char[] ReadChars(int count) {
        return null;
    }

    @Override
    public BigDecimal ReadDecimal() {
        return null;
    }

    @Override
    public double ReadDouble() {

        double ret = 0;
        byte littleEndianBytes[] = new byte[8];
        // Goes through the three-argument Read, so it works with either source.
        Read(littleEndianBytes);
        byte bigEndianBytes[] = new byte[littleEndianBytes.length];

        // little-endian to big-endian for DataInputStream
        for (int i = 0; i < bigEndianBytes.length; i++)
            bigEndianBytes[i] = littleEndianBytes[(bigEndianBytes.length-1)-i];

        ByteArrayInputStream baip = new ByteArrayInputStream(bigEndianBytes);
        DataInputStream dataInputStream = new DataInputStream(baip);
        try {
            // An IOException is only printed, and the method then returns 0.
            ret = dataInputStream.readDouble();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public short ReadInt16() {
        byte [] b = new byte[2];
        if (BaseStream != null)
            BaseStream.Read(b, 0, 2);
        if (byteStream != null)
            byteStream.read(b, 0, 2);
        return ByteUtils.ToInt16(b,0);
    }
    @Override
    public int ReadInt32() {
        byte [] b = new byte[4];
        if (BaseStream != null)
            BaseStream.Read(b, 0, 4);
        if (byteStream != null)
            byteStream.read(b, 0, 4);
        return ByteUtils.ToInt32(b,0);
    }

    @Override
    public long ReadInt64() {
        return 0;
    }

    @Override
    public byte ReadSByte() {
        return 0;
    }

    @Override
    public float ReadSingle() {
        return 0;
    }

    @Override
    public String ReadString() {
        return null;
    }

    @Override
    public char ReadUInt16() {
        byte [] b = new byte[2];
        if (BaseStream != null)
            BaseStream.Read(b, 0, 2);
        if (byteStream != null)
            byteStream.read(b, 0, 2);
        // A char serves as an unsigned 16-bit value.
        return ByteUtils.ToUInt16(b, 0);
    }

    @Override
    public long ReadUInt32() {
        byte [] b = new byte[4];
        if (BaseStream != null)
            BaseStream.Read(b, 0, 4);
        if (byteStream != null)
            byteStream.read(b, 0, 4);

        // Returned as long so that the unsigned 32-bit range fits.
        return ByteUtils.ToUInt32(b, 0);
    }

    @Override
    public long ReadUInt64() {
        return 0;
    }

    @Override
    public void close() {

    }

    @Override
    public VirtualStream getBaseStream() {
        return BaseStream;
    }
    public int GetLen() {
        // The VirtualStream length is narrowed to int.
        if (null != BaseStream)
            return (int)(BaseStream.getLength());
        if (null != byteStream)
            return byteStream.getCount();
        return 0;
    }

    public int GetPos() {
        if (null != BaseStream)
            return (int)(BaseStream.getposition());
        // The position is derived from getCount() minus available(): count 100 with 30 available
        // gives 70.
        if (null != byteStream)
            return byteStream.getCount() - byteStream.available();
        return 0;
    }

    public void Seek(long offset, int seekmode) {
        if (null != BaseStream)
            BaseStream.Seek(offset, seekmode);
        if (null != byteStream) {
            // For the byte source this does reset() then skip(offset), so seekmode is not
            // consulted.
            byteStream.reset();
            byteStream.skip(offset);
        }

    }

    @Override
    public byte[] ReadBytes(long virtualStreamPosition, int length) {

        byte [] bytes = new byte[length];
        // Seeks absolutely, then reads from that position through the three-argument Read.
        Seek(virtualStreamPosition, 0);
        Read(bytes,0, length);

        return bytes;
    }
}
