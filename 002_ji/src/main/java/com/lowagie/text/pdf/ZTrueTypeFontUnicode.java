/*
 * Writes a Unicode TrueType or CFF font as a chain of PDF objects in which each reference feeds
 * the next: optional CIDSet, font program, descriptor, CIDFont, optional ToUnicode and finally the
 * base font dictionary. With a ZPdfPageStreamer every object before the last is queued as pending,
 * so the final base-object call gathers the whole chain into one list, and a later rewrite of the
 * font replaces all of it at once.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class ZTrueTypeFontUnicode extends ZTrueTypeFontUnicodeBase {
	
	ZTrueTypeFontUnicode(final String ttFile, final String enc, final boolean emb, final byte[] ttfAfm, final boolean forceRead) throws com.lowagie.text.DocumentException, IOException {
		super(ttFile, enc, emb, ttfAfm, forceRead);
	}
	
	void check(final HashMap allChars) {
		final Object[] obj = allChars.values().toArray();
		
		for (int i = 0;i < obj.length;++i) {
			if (obj[i] == null){
				obj[i] = null;
			}
		}
	}
	
	/*
	 * Writes the font objects. With a ZPdfPageStreamer the font dictionary is
	 * registered as a base object under the number of the given reference.
	 */
	void writeFont(final PdfWriter writer, final PdfIndirectReference ref, final Object[] params) throws DocumentException, IOException {
		// params[0] is the glyph map; it goes through addRangeUni before its values are sorted
		// with this object as comparator.
		final HashMap  map = (HashMap)params[0];
		addRangeUni(map, true, subset);
		final Object[] glyphs = map.values().toArray();
		Arrays.sort(glyphs, this);
		PdfIndirectReference ind_font = null;
		PdfObject pobj = null;
		PdfIndirectObject obj = null;
		PdfIndirectReference bref = null;
		if (writer.getPDFXConformance() == PdfWriter.PDFA1A || writer.getPDFXConformance() == PdfWriter.PDFA1B) {
			// CIDSet stream: one bit per used glyph
			PdfStream stream;
			// With no glyphs a fixed one-byte stream is written.
			if (glyphs.length == 0) {
				stream = new PdfStream(new byte[]{(byte) 0x80});
			}
			else {
				// Sized from the last sorted glyph's first value: for 13 that is byte 13/8 = 1, so
				// 2 bytes, and glyph 13 sets rotbits[13 % 8 = 5] in byte 1.
				int[] g = (int[]) glyphs [glyphs.length - 1];
				final byte[] b = new byte[g[0] / 8 + 1];
				for (int j = 0;j < glyphs.length;++j) {
					g = (int[]) glyphs [j];
					b[g[0] / 8] |= rotbits[g[0] % 8];
				}
				stream = new PdfStream(b);
				stream.flateCompress(compressionLevel);
			}
			// Added first, so with a ZPdfPageStreamer it sits at the front of the pending queue.
			bref = writer.addToBody(stream).getIndirectReference();
		}
		byte[] b = null;
		if (cff) {
			b = readCffFont();
			// CFF data is cut down when subsetting or when subset ranges are set.
			if (subset || subsetRanges != null){
				final CFFFontSubset cffs = new CFFFontSubset(new RandomAccessFileOrArray(b), map);
				b = cffs.Process(cffs.getNames()[0]);
			}
			pobj = new StreamFont(b, "CIDFontType0C", compressionLevel);
			obj = writer.addToBody(pobj);
			ind_font = obj.getIndirectReference();
		}
		else {
			// A nonzero directoryOffset also takes the TrueTypeFontSubSet path even when subset is
			// false.
			if (subset || directoryOffset != 0) {
				final TrueTypeFontSubSet sb = new TrueTypeFontSubSet(fileName, new RandomAccessFileOrArray(rf), new HashMap(map), directoryOffset, false, false);
				b = sb.process();
			}
			else {
				b = getFullFont();
			}
			final int[] lengths = new int[]{b.length};
			pobj = new StreamFont(b, lengths, compressionLevel);
			obj = writer.addToBody(pobj);
			ind_font = obj.getIndirectReference();
		}
		
		// Stays empty unless subsetting, so full fonts get no prefix.
		String subsetPrefix = "";
		if (subset){
			subsetPrefix = createSubsetPrefix();
		}
		PdfDictionary dic = getFontDescriptor(ind_font, subsetPrefix, bref);
		obj = writer.addToBody(dic);
		ind_font = obj.getIndirectReference();
		
		pobj = getCIDFontType2(ind_font, subsetPrefix, glyphs);
		obj = writer.addToBody(pobj);
		ind_font = obj.getIndirectReference();
		
		pobj = getToUnicode(glyphs);
		PdfIndirectReference toUnicodeRef = null;
		
		// When getToUnicode returns null no ToUnicode object is written and the base dictionary
		// gets a null reference.
		if (pobj != null) {
			obj = writer.addToBody(pobj);
			toUnicodeRef = obj.getIndirectReference();
		}
		
		pobj = getFontBaseType(ind_font, subsetPrefix, toUnicodeRef);
		// Filed under ref's number, so the whole chain is keyed by that number in the streamer's
		// objects, which is the number getPageBundle checks.
		if (writer instanceof ZPdfPageStreamer){
			(((ZPdfPageStreamer)writer)).addBaseObject(pobj, ref.number);
		}
		else {
			writer.addToBody(pobj, ref);
		}
	}
}
