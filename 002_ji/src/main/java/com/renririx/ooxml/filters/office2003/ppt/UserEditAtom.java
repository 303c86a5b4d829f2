/*
 * Reads a user edit record's fields one after another from the inherited Reader once the base
 * Record constructor has run, storing each in a public field.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class UserEditAtom extends Record {

	public int LastSlideIdRef;
	public int BuildVersion;
	public byte MinorVersion;
	public byte MajorVersion;
	public int OffsetLastEdit;
	public int OffsetPersistDirectory;
	public int DocPersistIdRef;
	public int PersistIdSeed;
	public int LastView;
	/**
	 * Stays null unless bytes remain after the fixed part.
	 */
	public Integer EncryptSessionPersistIdRef = null;

	public UserEditAtom(VirtualStreamReader reader, Long tagOffset,
			Long length, Long tagId, Long type) {
		super(reader, tagOffset.longValue(), length.longValue(), tagId.longValue(), type.longValue());	
		LastSlideIdRef =(int) Reader.ReadUInt32();
		BuildVersion =Reader.ReadUInt16();
		MinorVersion = Reader.ReadByte();
		MajorVersion = Reader.ReadByte();
		OffsetLastEdit =(int) Reader.ReadUInt32();
		OffsetPersistDirectory=(int) Reader.ReadUInt32();
		DocPersistIdRef=(int) Reader.ReadUInt32();
		PersistIdSeed=(int) Reader.ReadUInt32();
		LastView=Reader.ReadUInt16();
		Reader.ReadUInt16();
		// The fixed part is 28 bytes (4+2+1+1+4+4+4+4+2+2, the last two skipped), and a further
		// 4-byte value is read only if the reader's position has not yet reached its length.
		if (Reader.GetPos() != Reader.GetLen())
			EncryptSessionPersistIdRef = (int) Reader.ReadUInt32();		
	}
}
