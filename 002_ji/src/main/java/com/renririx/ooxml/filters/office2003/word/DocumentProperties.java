/*
 * Reads lcbDop bytes at fcDop from the word stream and decodes a few DOP fields. A negative length
 * throws. A buffer shorter than 56 bytes leaves every field at zero or false.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.util.ByteUtils;
import com.renririx.util.datatypes.BitArray;

public class DocumentProperties {

	public DocumentProperties(FileInformationBlock fib,
			VirtualStream wordStream) {
		if ((int) fib.lcbDop < 0)
		{
			throw new wordException("Cannot parse the DOP, the length of the struct is invalid");
		}
		byte[] buffer = new byte[(int) fib.lcbDop];
		wordStream.Read(buffer, 0, (int) fib.lcbDop, fib.fcDop);
		
		if (buffer.length >= 56)
		{
			BitArray byte2 = new BitArray(16, new byte[] { buffer[52], buffer[53] });
			this.rncEdn = (int)ByteUtils.BitArrayToUInt32(ByteUtils.BitArrayCopy(byte2, 0, 2));
			// The upper six bits of byte 52 give the start number; for example, 0x05 gives 1. A
			// zero is stored as -1.
			this.nEdn = (buffer[52] & 0xfc) >> 2;
			if (this.nEdn == 0)
			{
				this.nEdn = -1;
			}
            this.Epc = (int)ByteUtils.BitArrayToUInt32(ByteUtils.BitArrayCopy(new BitArray(16,new byte[] { buffer[54], buffer[55] }), 0, 2));
			// Bit 4 of byte 55 sets the form-data shading flag.
			if (((buffer[55] & 0x10) >> 4) == 1)
			{
				this.fShadeFormData = true;
			}
			
            BitArray cbyte1 = new BitArray(16 , new byte[] { buffer[2], buffer[3] });
            this.rncFtn  = (int)ByteUtils.BitArrayToUInt32( ByteUtils.BitArrayCopy(cbyte1, 0, 2));
            this.nFtn = (int)ByteUtils.BitArrayToUInt32(ByteUtils.BitArrayCopy(cbyte1, 2, 14));
            // Bits 5-6 of byte 0; for example, 0x40 gives Fpc 2.
            this.Fpc = ( (buffer[0] & 0x60) >> 5 ); 
			// Builds a little-endian 16-bit value with an unsigned low byte and a signed high
			// byte, then divides it by 20; for example, lo 208 and hi 2 give 720, so dxaTab is 36.
			int lo = buffer[10];
			if (lo < 0) lo += 256;
			byte hi = buffer[11];
			this.dxaTab = (lo + hi * 256) / 20;

			

		}
		
	}

	public boolean fShadeFormData = false;

	public int rncEdn;

	public int nFtn;

	public int Fpc;

	public int rncFtn;

	public boolean fFacingPages;
	
	public int nEdn;
	
	public int Epc;
	
	public int dxaTab;

}
