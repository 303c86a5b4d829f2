package com.renririx.ooxml.common;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.BitmapBlip;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.MetafilePictBlip;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.util.images.BmpImage24;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Supplies one picture from a Word binary document's blip store as a byte stream. The blip record
 * is read lazily from the document stream when none was passed in. Metafiles are decompressed,
 * bitmaps are returned as stored, and a pattern bitmap is either drawn as an 8x8 image in the fill
 * colors or given a file header.
 */
public class DocResourceInfo extends ResourceInfo {

	WordDocument wordDocument;
	int id;
	boolean isRawData;
	BlipStoreEntry blibStoreEntry;
	Record record;
	int width;
	int height;
	FillProperties fillProperties;
	String SID;

	public DocResourceInfo(BlipStoreEntry blibStoreEntry,
			WordDocument wordDocument, Record record,
			FillProperties fillProperties, int width, int height) {
		this.wordDocument = wordDocument;
		this.blibStoreEntry = blibStoreEntry;
		this.record = record;
		this.width = width;
		this.height = height;
		this.fillProperties = fillProperties;
		// The id is the entry's foDelay offset in decimal, so entries at the same offset share an
		// id.
		SID = "" + this.blibStoreEntry.foDelay;
	}

	@Override
	public String getIdAsString() {
		return SID;
	}

	/** returns a stream over the bytes of the given resource */
	@Override
	public InputStream getInputStream() {

		byte[] bs = null;

		// Sets the inherited imgType from btWin32; the metafile and pattern branches below
		// overwrite it.
		switch (blibStoreEntry.btWin32) {
		case 0x02:
			imgType = 1;
			break;
		case 0x03:
			imgType = 2;
			break;
		case 0x05:
			imgType = 8;
			break;
		case 0x06:
			imgType = 6;
			break;
		case 0x08:
			imgType = 3;
			break;
		case 0x09:
			imgType = 7;
			break;
		}

		// The record read here is kept in the field, so later calls reuse it instead of seeking
		// again.
		if (record == null) {
			wordDocument.WordDocumentStream.Seek(blibStoreEntry.foDelay, 0);
			record = Record.ReadRecord(wordDocument.WordDocumentStream);
		}

		switch (blibStoreEntry.btWin32) {
		case 0x02:
		case 0x03: // metafile
			MetafilePictBlip mPictBlip = (MetafilePictBlip) record;

			bs = null;
			// The record's own EMF test, not btWin32, picks the decompression and the final type
			// code.
			if (mPictBlip.IsEmf()) {
				bs = mPictBlip.DecrompressEmf();
				imgType = 1;
			} else {
				bs = mPictBlip.DecrompressWmf(width, height);
				imgType = 2;
			}

			break;
		case 0x05:
		case 0x06:
		case 0x08:
		case 0x09:
			if (record != null && record instanceof BitmapBlip) {
				bs = ((BitmapBlip) record).m_pvBits;
			}

			break;
		case 0x07: // bitmap, 80 bytes long for an 8x8 pattern
			BitmapBlip bpb = (BitmapBlip) record;
			imgType = 5;

			Color c1 = null;
			Color c2 = null;
			if (fillProperties == null) {
				c1 = Color.white;
				c2 = Color.black;
			} else {
				c1 = fillProperties.getFillColor();
				c2 = fillProperties.getSecondaryFillColor();
			}

			BmpImage24 bmp = null;
			int rgb = 0;
			int l = bpb.m_pvBits.length;
			if (80 == l) {
				bmp = new BmpImage24(8, 8);

				// Reads one byte per row from offsets 76, 72 … 48, giving eight rows with m as the
				// row counter; bit k is drawn at x = 7 - k, in c1 when set and in c2 when clear. A
				// byte of -128 becomes rgb 128, so in row 0 only x = 0 gets c1.
				for (int j = 0, m = 0, i = 76; i >= 48; i -= 4, m++) {
					if (bpb.m_pvBits[i] < 0) {
						rgb = 256 + bpb.m_pvBits[i];
					} else {
						rgb = bpb.m_pvBits[i];
					}
					int x = 7;
					for (int k = 0; k < 8; k++) {
						int b2 = rgb & (1 << k);
						b2 = b2 >> k;
						if (1 == b2) {
							bmp.putPixel(m, x, c1);
						} else {
							bmp.putPixel(m, x, c2);
						}

						x--;
						j = j + 3;
					}

				}

				bs = bmp.getBytes();
			} else {
				// prepend a bitmap file header
				bs = new byte[l + 14];
				for (int p = 0; p < bpb.m_pvBits.length; p++) {
					bs[14 + p] = bpb.m_pvBits[p];

				}
				bs[0] = 0x42;
				bs[1] = 0x4d;
				bs[2] = 0x42;
				bs[0xa] = 0x3e;
			}

			break;
		}

		if (null != bs)
			return new ByteArrayInputStream(bs);
		else
			return null;

	}

	@Override
	public void dispose() {
	}

	@Override
	public int getImgType() {

		// Recomputes the code on each call; for 0x07 and unlisted values it returns whatever
		// imgType already holds, such as the value set by getInputStream.
		switch (blibStoreEntry.btWin32) {
		case 0x02:
			imgType = 1;
			break;
		case 0x03:
			imgType = 2;
			break;
		case 0x05:
			imgType = 8;
			break;
		case 0x06:
			imgType = 6;
			break;
		case 0x08:
			imgType = 3;
			break;
		case 0x09:
			imgType = 7;
			break;
		}
		return imgType;
	}
}
