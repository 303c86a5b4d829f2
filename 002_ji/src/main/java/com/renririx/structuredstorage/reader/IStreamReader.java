package com.renririx.structuredstorage.reader;

import java.math.BigDecimal;

/**
 * Reads little-endian values from a stream of a compound (structured storage) file.
 */
public interface IStreamReader
{
    public int Read(byte[] bytes);
    public int Read(byte[] bytes, int count);
    public int PeekChar();
    public int Read();
    public int Read(byte[] bytes, int offset, int count);
    public int Read(char[] chars, int offset, int count);
    public boolean ReadBoolean();
    public byte ReadByte();
    public byte[] ReadBytes(int count);
    public char ReadChar();
    public char[] ReadChars(int count);
    public BigDecimal ReadDecimal();
    public double ReadDouble();
    public short ReadInt16();
    public int ReadInt32();
    public long ReadInt64();
    public byte ReadSByte();
    public float ReadSingle();
    public String ReadString();
    /**
     * Java has no unsigned types, so ReadUInt16 returns a char, and ReadUInt32 returns a long so
     * that values above 2^31 - 1 stay positive.
     */
    public char ReadUInt16();
    public long ReadUInt32();
    public long ReadUInt64();
    public void close();
    public VirtualStream getBaseStream();
    public byte[] ReadBytes(long virtualStreamPosition, int length);
}
