package com.renririx.ooxml.pdf;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.ZBaseFont;
import com.renririx.font.api.FontFinder;

import java.awt.Font;

/**
 * A FontMapper that locates font files through a FontFinder.
 */
public class FontMapper1 implements FontMapper {

    /** A component able to inspect the system in order to find a particular font file. */
    private final FontFinder fontFinder;

    /**
     * Constructs a new FontMapper.
     *
     * @param fontFinder A component able to inspect the system in order to find a particular font file.
     */
    public FontMapper1(FontFinder fontFinder) {
        this.fontFinder = fontFinder;
    }

    /**
     * This method will be called by the PDF engine in order to map a java font to a PDF font.
     *
     * @param font The java font to map.
     */
    @Override
    public BaseFont awtToPdf(Font font) {
        // When the finder has no path for this font, the "arial" lookup is used as a fallback;
        // that lookup may also return null.
        String fontPath = fontFinder.getFontPathForJ2DFont(font);
        if (fontPath == null) {
            fontPath = fontFinder.getFontPath("arial", null, -1);
        }

        try {
            // The font is embedded with Identity-H encoding and subset, so only the glyphs
            // actually used go into the PDF.
            BaseFont bf = ZBaseFont.createFont(fontPath, BaseFont.IDENTITY_H, true);
            bf.setSubset(true);
            return bf;
        } catch (Exception e) {
            // Any failure, including a null path, falls back to one of the 14 standard PDF fonts,
            // which are not embedded.
            return getStandardBaseFont(font);
        }
    }

    /**
     * Not supported.
     *
     * @param font the font
     * @param size the size
     * @return always null
     */
    @Override
    public java.awt.Font pdfToAwt(BaseFont font, int size) {
        return null;
    }

    /**
     * This will be used to map the non-embedded Java supported fonts to PDF Fonts
     *
     * @return A PDF base font
     */
    private BaseFont getStandardBaseFont(java.awt.Font f) {
    	 	BaseFont retValue = null;
    	 
        String ps = null;

        // Logical Java names map to standard families: monospaced names to Courier, serif names to
        // Times, and everything else to Helvetica. Bold and italic choose the variant.
        String name = f.getName();
        if (name.equalsIgnoreCase("DialogInput") || name.equalsIgnoreCase("Monospaced") || name.equalsIgnoreCase("Courier")) {
            if (f.isItalic()) {
                if (f.isBold()) {
                    ps = BaseFont.COURIER_BOLDOBLIQUE;
                } else {
                    ps = BaseFont.COURIER_OBLIQUE;
                }
            } else {
                if (f.isBold()) {
                    ps = BaseFont.COURIER_BOLD;
                } else {
                    ps = BaseFont.COURIER;
                }
            }
        } else if (name.equalsIgnoreCase("Serif") || name.equalsIgnoreCase("TimesRoman")) {
            if (f.isItalic()) {
                if (f.isBold()) {
                    ps = BaseFont.TIMES_BOLDITALIC;
                } else {
                    ps = BaseFont.TIMES_ITALIC;
                }
            } else {
                if (f.isBold()) {
                    ps = BaseFont.TIMES_BOLD;
                } else {
                    ps = BaseFont.TIMES_ROMAN;
                }
            }
        } else {// default to Helvetica
            if (f.isItalic()) {
                if (f.isBold()) {
                    ps = BaseFont.HELVETICA_BOLDOBLIQUE;
                } else {
                    ps = BaseFont.HELVETICA_OBLIQUE;
                }
            } else {
                if (f.isBold()) {
                    ps = BaseFont.HELVETICA_BOLD;
                } else {
                    ps = BaseFont.HELVETICA;
                }
            }
        }
        try {
            // This returns null if even the standard font cannot be created, and the engine gets
            // null back from awtToPdf.
            retValue = BaseFont.createFont(ps, BaseFont.CP1252, false);
        } catch (Exception e) {
        }

        return retValue;
    }
}
