/*
 * Reads a 36-byte entry header in the constructor, then one nested record into Blip when the body
 * is longer than that header.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class BlipStoreEntry extends Record {

	public int btWin32;
	public int btMacOS;
	public byte rgbUid[];
	public short tag;
	public long size;
	public long cRef;
	public long foDelay;
	public int usage;
	public byte cbName;
	public byte unused2;
	public byte unused3;

	public Record Blip;

	public BlipStoreEntry(VirtualStreamReader reader, Long filePointer,
			Long in, Long ver, Long bodySize) {
		super(reader, filePointer, in, ver, bodySize);
		// Read order follows the byte layout: two single bytes, a 16-byte uid, a 16-bit tag, three
		// unsigned 32-bit values and four more bytes, 36 in total.
		this.btWin32 = Reader.ReadByte();
		this.btMacOS = Reader.ReadByte();
		this.rgbUid = Reader.ReadBytes(16);
		this.tag = Reader.ReadInt16();
		this.size = Reader.ReadUInt32();
		this.cRef = Reader.ReadUInt32();
		this.foDelay = Reader.ReadUInt32();
		this.usage = Reader.ReadByte();
		this.cbName = Reader.ReadByte();
		this.unused2 = Reader.ReadByte();
		this.unused3 = Reader.ReadByte();

		// a blip record follows the 36-byte entry header
		if (BodySize > 36) {
			// A body of exactly 36 bytes leaves Blip null.
			Blip = Record.ReadRecord(Reader);
		}

	}

	public byte[] m_rgbUid;
	public byte[] m_rgbUidPrimary;
	public byte m_bTag;
	public short m_cb;
	public short m_cbSave;
	public byte m_fCompression;
	public byte m_fFilter;
	

}
