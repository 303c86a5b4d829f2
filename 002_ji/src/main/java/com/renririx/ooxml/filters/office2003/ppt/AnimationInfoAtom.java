/*
 * Parses an animation info record from the record's own Reader after the Record base constructor
 * has run. It reads each field in stream order and splits the sixteen-bit flags into eight
 * booleans.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;
import com.renririx.util.ByteUtils;

public class AnimationInfoAtom extends Record {

	public byte[] dimColor;
	public int flags;
	public byte[] soundIdRef;
	public int delayTime;
	public int orderID;
	public int slideCount;
	public int animBuildType;
	public byte animEffect;
	public byte animEffectDirection;
	public int animAfterEffect;
	public int textBuildSubEffect;
	public byte oleVerb;

	public boolean fReverse;
	public boolean fAutomatic;
	public boolean fSound;
	public boolean fStopSound;
	public boolean fPlay;
	public boolean fSynchronous;
	public boolean fHide;
	public boolean fAnimateBg;

	public AnimationInfoAtom(VirtualStreamReader rdr, Long recLen,
			Long recType, Long recVer, Long recInstance) {
		super(rdr, recLen, recType, recVer, recInstance);

		dimColor = Reader.ReadBytes(4);

		flags = Reader.ReadInt16();

		// Each boolean takes one even-numbered bit: flags 0x0005 sets fReverse and fAutomatic and
		// leaves the other six false.
		fReverse = ByteUtils.BitmaskToBool(this.flags, 0x1);

		fAutomatic = ByteUtils.BitmaskToBool(this.flags, 0x4);

		fSound = ByteUtils
				.BitmaskToBool(this.flags, 0x10);

		fStopSound = ByteUtils.BitmaskToBool(this.flags, 0x40);

		fPlay = ByteUtils
				.BitmaskToBool(this.flags, 0x100);

		fSynchronous = ByteUtils.BitmaskToBool(this.flags, 0x400);

		fHide = ByteUtils.BitmaskToBool(this.flags, 0x1000);

		fAnimateBg = ByteUtils.BitmaskToBool(this.flags, 0x4000);

		Reader.ReadInt16(); // unused
		soundIdRef = Reader.ReadBytes(4);

		delayTime = Reader.ReadInt32();
		orderID = Reader.ReadInt16();
		slideCount = Reader.ReadUInt16();
		animBuildType = Reader.ReadByte();
		animEffect = Reader.ReadByte();
		animEffectDirection = Reader.ReadByte();
		animAfterEffect = Reader.ReadByte();
		textBuildSubEffect = Reader.ReadByte();
		oleVerb = Reader.ReadByte();

		// The fields read above span 26 bytes; if the record is longer, the position does not
		// equal the length and Seek is called with that length.
		if (Reader.GetPos() != Reader.GetLen()) {
			Reader.Seek(0, Reader.GetLen());
		}
	}
}
