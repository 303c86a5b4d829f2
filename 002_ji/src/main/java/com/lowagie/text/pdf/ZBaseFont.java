package com.lowagie.text.pdf;

import com.lowagie.text.DocumentException;

import java.io.IOException;

public abstract class ZBaseFont extends BaseFont {
	
    /** Creates a new font, using the font cache.
     * @param name the name of the font or its location on file
     * @param encoding the encoding of the font
     * @param embedded true if the font is to be embedded in the PDF
     * @throws DocumentException if there is an error reading the font
     * @throws IOException the font file could not be read
     * @return returns a new font. This font may come from the cache
     */    
    public static BaseFont createFont(String name, String encoding, boolean embedded) throws DocumentException, IOException {
        return createFont(name, encoding, embedded, true, null, null, false);
    }
    
    /** Creates a new font.
     * @param name the name of the font or its location on file
     * @param encoding the encoding of the font
     * @param embedded true if the font is to be embedded in the PDF
     * @param cached true if the font comes from the cache or is added to
     * the cache if new, false if the font is always created new
     * @param ttfAfm the true type font or the afm in a byte array
     * @param pfb the pfb in a byte array
     * @throws DocumentException if there is an error reading the font
     * @throws IOException the font file could not be read
     * @return a new font
     */
    public static BaseFont createFont(String name, String encoding, boolean embedded, boolean cached, byte[] ttfAfm, byte[] pfb) throws DocumentException, IOException {
        return createFont(name, encoding, embedded, cached, ttfAfm, pfb, false);    
    }
    
    /**
     * Creates a new font.
     * @param name the name of the font or its location on file
     * @param encoding the encoding of the font
     * @param embedded true if the font is to be embedded in the PDF
     * @param cached true if the font comes from the cache or is added to
     * the cache if new, false if the font is always created new
     * @param ttfAfm the true type font or the afm in a byte array
     * @param pfb the pfb in a byte array
     * @param noThrow if true will not throw an exception if the font is not recognized and return null, if false will throw
     * an exception if the font is not recognized
     * @throws DocumentException if there is an error reading the font
     * @throws IOException the font file could not be read
     * @return a new font
     */
    public static BaseFont createFont(String name, String encoding, boolean embedded, boolean cached, byte[] ttfAfm, byte[] pfb, boolean noThrow) throws DocumentException, IOException {
        return createFont(name, encoding, embedded, cached, ttfAfm, pfb, noThrow, false);
    }
    
    /**
     * Creates a new font.
     * @param name the name of the font or its location on file
     * @param encoding the encoding of the font
     * @param embedded true if the font is to be embedded in the PDF
     * @param cached true if the font comes from the cache or is added to
     * the cache if new, false if the font is always created new
     * @param ttfAfm the true type font or the afm in a byte array
     * @param pfb the pfb in a byte array
     * @param noThrow if true will not throw an exception if the font is not recognized and return null, if false will throw
     * an exception if the font is not recognized
     * @param forceRead passed on to the Type 1 and TrueType font loaders
     * @throws DocumentException if there is an error reading the font
     * @throws IOException the font file could not be read
     * @return a new font
     */
    public static BaseFont createFont(String name, String encoding, boolean embedded, boolean cached, byte[] ttfAfm, byte[] pfb, boolean noThrow, boolean forceRead) throws DocumentException, IOException {
        // Standard-14 and CJK fonts are never embedded, and Identity-H/V encodings always are.
        // This happens before the cache key is built so the key reflects the forced value.
        String nameBase = getBaseName(name);
        String enc = normalizeEncoding(encoding);
        boolean isBuiltinFonts14 = BuiltinFonts14.containsKey(name);
        boolean isCJKFont = isBuiltinFonts14 ? false : CJKFont.isCJKFont(nameBase, enc);
        if (isBuiltinFonts14 || isCJKFont)
            embedded = false;
        else if (enc.equals("Identity-H") || enc.equals("Identity-V"))
            embedded = true;
        BaseFont fontFound = null;
        BaseFont fontBuilt = null;
        // The cache key joins name, encoding and embedding. For example,
        // "Helvetica\nCp1252\nfalse".
        String key = name + "\n" + enc + "\n" + embedded;
        if (cached) {
            synchronized (fontCache) {
                fontFound = (BaseFont)fontCache.get(key);
            }
            if (fontFound != null)
                return fontFound;
        }
        // Type 1 is checked first, then TrueType/OpenType by the base name. A ".ttc" name only
        // matches when it is not at the start.
        if (isBuiltinFonts14 || name.toLowerCase().endsWith(".afm") || name.toLowerCase().endsWith(".pfm")) {
            fontBuilt = new Type1Font(name, enc, embedded, ttfAfm, pfb, forceRead);
            ((Type1Font)fontBuilt).fastWinansi = enc.equals("Cp1252");
        }
        else if (nameBase.toLowerCase().endsWith(".ttf") || nameBase.toLowerCase().endsWith(".otf") || nameBase.toLowerCase().indexOf(".ttc") > 0) {
        	// Identity-H/V encodings use the Unicode TrueType font
            if (enc.equals("Identity-H") || enc.equals("Identity-V"))
                fontBuilt = new ZTrueTypeFontUnicode(name, enc, embedded, ttfAfm, forceRead);
            else {
                fontBuilt = new TrueTypeFont(name, enc, embedded, ttfAfm, false, forceRead);
                ((TrueTypeFont)fontBuilt).fastWinansi = enc.equals("Cp1252");
            }
        }
        else if (isCJKFont)
            fontBuilt = new CJKFont(name, enc, embedded);
        else if (noThrow)
            return null;
        else
            throw new DocumentException("Font '" + name + "' with '" + enc + "' is not recognized.");
        // The cache is checked again under the lock because another thread may have stored the
        // same key meanwhile. The first stored font wins, and the one just built is dropped.
        if (cached) {
            synchronized (fontCache) {
                fontFound = (BaseFont)fontCache.get(key);
                if (fontFound != null)
                    return fontFound;
                else {
                    fontCache.put(key, fontBuilt);
                    return fontBuilt;
                }
            }
        }
        return fontBuilt;
    }

}
