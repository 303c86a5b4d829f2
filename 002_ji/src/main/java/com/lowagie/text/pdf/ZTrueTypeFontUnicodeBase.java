package com.lowagie.text.pdf;

import com.lowagie.text.DocumentException;

import java.io.IOException;

/**
 * Opens to ZTrueTypeFontUnicode the pieces TrueTypeFontUnicode writes its font objects from:
 * the CIDFontType2 (or CIDFontType0) dictionary, the ToUnicode CMap, the Type0 font dictionary
 * and the bit masks of a CIDSet. A metric entry is int[]{glyph id, width, unicode}.
 */
public class ZTrueTypeFontUnicodeBase extends TrueTypeFontUnicode
{
	/** rotbits[i] is the bit of a CIDSet byte that stands for glyph 8 * n + i. */
	protected static final byte[] rotbits = {(byte)0x80, (byte)0x40, (byte)0x20, (byte)0x10, (byte)0x08, (byte)0x04, (byte)0x02, (byte)0x01};

	/** Glyph ranges per bfrange block of the ToUnicode CMap. */
	private static final int CMAP_BLOCK = 100;

	/**
	 * This is package-private, so instances are only made from this package.
	 */
	ZTrueTypeFontUnicodeBase(String ttFile, String enc, boolean emb, byte[] ttfAfm, boolean forceRead) throws DocumentException, IOException
	{
		super(ttFile, enc, emb, ttfAfm, forceRead);
	}

	/** The name the font dictionaries carry: CFF fonts add the encoding after a hyphen. */
	private PdfName cidFontName(String subsetPrefix)
	{
		// For example, prefix "ABCDEF+", font "Foo" and encoding "Identity-H" give
		// "ABCDEF+Foo-Identity-H" for CFF and "ABCDEF+Foo" otherwise.
		return new PdfName(cff ? subsetPrefix + fontName + "-" + encoding : subsetPrefix + fontName);
	}

	/**
	 * The descendant CID font: identity CID system info, default width 1000 and, for horizontal
	 * fonts, a W array with the glyphs of other widths, consecutive glyph ids sharing one run.
	 * The metrics must be sorted by glyph id.
	 */
	protected PdfDictionary getCIDFontType2(PdfIndirectReference fontDescriptor, String subsetPrefix, Object[] metrics)
	{
		PdfDictionary dic = new PdfDictionary(PdfName.FONT);
		dic.put(PdfName.SUBTYPE, cff ? PdfName.CIDFONTTYPE0 : PdfName.CIDFONTTYPE2);
		dic.put(PdfName.BASEFONT, cidFontName(subsetPrefix));
		dic.put(PdfName.FONTDESCRIPTOR, fontDescriptor);
		if (!cff)
			dic.put(PdfName.CIDTOGIDMAP, PdfName.IDENTITY);
		PdfDictionary info = new PdfDictionary();
		info.put(PdfName.REGISTRY, new PdfString("Adobe"));
		info.put(PdfName.ORDERING, new PdfString("Identity"));
		info.put(PdfName.SUPPLEMENT, new PdfNumber(0));
		dic.put(PdfName.CIDSYSTEMINFO, info);
		// Vertical fonts get neither DW nor W.
		if (vertical)
			return dic;
		dic.put(PdfName.DW, new PdfNumber(1000));
		StringBuffer w = new StringBuffer();
		// Starting at -2 means no glyph id of 0 or more can extend a run at the start.
		int previous = -2;
		for (int i = 0; i < metrics.length; i++)
		{
			int[] m = (int[])metrics[i];
			// Widths of 1000 are left to DW; a skipped glyph still breaks the run, since previous
			// is not moved. For example, glyphs 3 and 4 at widths 500 and 600, then 9 at 250, give
			// [3[500 600]9[250]].
			if (m[1] == 1000)
				continue;
			if (m[0] == previous + 1)
				w.append(' ');
			else
			{
				if (w.length() > 0)
					w.append(']');
				w.append(m[0]).append('[');
			}
			w.append(m[1]);
			previous = m[0];
		}
		// When every width is 1000, no W entry is written.
		if (w.length() > 0)
			dic.put(PdfName.W, new PdfLiteral("[" + w + "]]"));
		return dic;
	}

	/**
	 * The ToUnicode CMap that maps each glyph id back to its character, so text can be copied
	 * out of the PDF; null when no glyph is used.
	 */
	protected PdfStream getToUnicode(Object[] metrics)
	{
		// With no ToUnicode stream, getFontBaseType leaves the entry out.
		if (metrics.length == 0)
			return null;
		StringBuffer cmap = new StringBuffer();
		cmap.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n");
		cmap.append("/CIDSystemInfo\n<< /Registry (TTX+0)\n/Ordering (T42UV)\n/Supplement 0\n>> def\n");
		cmap.append("/CMapName /TTX+0 def\n/CMapType 2 def\n");
		cmap.append("1 begincodespacerange\n<0000><FFFF>\nendcodespacerange\n");
		// A CMap section holds at most 100 entries, so 250 glyphs go out as blocks of 100, 100 and
		// 50.
		for (int start = 0; start < metrics.length; start += CMAP_BLOCK)
		{
			int end = Math.min(metrics.length, start + CMAP_BLOCK);
			cmap.append(end - start).append(" beginbfrange\n");
			for (int i = start; i < end; i++)
			{
				int[] m = (int[])metrics[i];
				String glyph = toHex(m[0]);
				// Each range starts and ends at the same glyph, so it maps exactly one glyph to
				// one code.
				cmap.append(glyph).append(glyph).append(toHex(m[2])).append('\n');
			}
			cmap.append("endbfrange\n");
		}
		cmap.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend end\n");
		PdfStream stream = new PdfStream(PdfEncodings.convertToBytes(cmap.toString(), null));
		stream.flateCompress(compressionLevel);
		return stream;
	}

	/** The Type0 font dictionary over the descendant CID font, with its ToUnicode CMap if any. */
	protected PdfDictionary getFontBaseType(PdfIndirectReference descendant, String subsetPrefix, PdfIndirectReference toUnicode)
	{
		PdfDictionary dic = new PdfDictionary(PdfName.FONT);
		dic.put(PdfName.SUBTYPE, PdfName.TYPE0);
		dic.put(PdfName.BASEFONT, cidFontName(subsetPrefix));
		dic.put(PdfName.ENCODING, new PdfName(encoding));
		dic.put(PdfName.DESCENDANTFONTS, new PdfArray(descendant));
		if (toUnicode != null)
			dic.put(PdfName.TOUNICODE, toUnicode);
		return dic;
	}
}
