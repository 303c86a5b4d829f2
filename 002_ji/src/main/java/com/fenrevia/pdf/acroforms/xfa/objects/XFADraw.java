package com.fenrevia.pdf.acroforms.xfa.objects;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.fenrevia.pdf.acroforms.xfa.XBox;
import com.fenrevia.pdf.acroforms.xfa.XFAFormStream;
import com.fenrevia.pdf.acroforms.xfa.XFAStyle;
import com.fenrevia.pdf.acroforms.xfa.XFontInfo;

import org.jpedal.fonts.PdfFont;
import org.jpedal.parser.PdfFontFactory;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.utils.SecureDocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Measures XFA draw content.
 */
public final class XFADraw {

    private XFADraw() {
    }

    /**
     * The height that the rich text (XHTML body) of a draw takes in its box: each paragraph (p,
     * div, li, or loose text) is wrapped to the width inside the margins, in its own CSS font,
     * and takes one font size per line.
     *
     * @param coords [x,y,w,h] of the draw
     * @param hAlign hash code of the horizontal alignment ("left", "center", "right")
     */
    public static double getHtmlDataHeight(final double[] coords, final XBox box, final XFontInfo fontInfo, final String htmlData,
                                           final int hAlign, final PdfStreamDecoder decoder, final Map<String, PdfFont> fontCache,
                                           final PdfFontFactory fontFactory) {
        // Width inside the left and right margins: w = 200 with margins of 5 and 5 gives 190.
        final double width = coords[2] - box.getMarginLeft() - box.getMarginRight();
        Element body = null;
        try {
            final SecureDocumentBuilderFactory factory = new SecureDocumentBuilderFactory();
            // Tag names are read as written; a prefixed name such as "xhtml:p" is not one isBlock
            // knows.
            factory.setNamespaceAware(false);
            body = factory.newDocumentBuilder().parse(new ByteArrayInputStream(htmlData.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (final Exception e) {
            // not well formed: measured below as plain text
        }
        // Any parse failure leaves body null.
        if (body == null) {
            // Strips everything between < and >; entities stay as written, and the draw's own font
            // is used.
            final String text = htmlData.replaceAll("<[^>]*>", "");
            return measure(width, text, fontInfo, decoder, fontCache, fontFactory);
        }
        return measureBlock(body, width, fontInfo, hAlign, decoder, fontCache, fontFactory);
    }

    private static double measureBlock(final Element block, final double width, final XFontInfo parentFont, final int hAlign,
                                       final PdfStreamDecoder decoder, final Map<String, PdfFont> fontCache, final PdfFontFactory fontFactory) {
        // Each block's style inherits from its parent's font; a block without style gets the
        // parent values.
        final XFontInfo font = new XFAStyle(cleanStyle(block.getAttribute("style")), parentFont, "", hAlign).getFontInfo();
        double height = 0;
        final StringBuilder loose = new StringBuilder();
        for (Node child = block.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Text gathered before a nested block is measured first, so a block always starts on a
            // new line.
            if (child.getNodeType() == Node.ELEMENT_NODE && isBlock(child.getNodeName())) {
                height += measureLoose(loose, width, font, decoder, fontCache, fontFactory);
                height += measureBlock((Element) child, width, font, hAlign, decoder, fontCache, fontFactory);
            } else if (child.getNodeType() == Node.ELEMENT_NODE && "br".equalsIgnoreCase(child.getNodeName())) {
                // A br ends the current line; an empty line still takes one font size, so two br
                // with a 10pt font add 20.
                final double lineHeight = measureLoose(loose, width, font, decoder, fontCache, fontFactory);
                height += lineHeight == 0 ? font.getSize() : lineHeight;
            } else {
                // Inline elements such as span or b add only their text, measured in the block's
                // font, not their own style.
                loose.append(child.getTextContent());
            }
        }
        height += measureLoose(loose, width, font, decoder, fontCache, fontFactory);
        return height;
    }

    private static double measureLoose(final StringBuilder loose, final double width, final XFontInfo font, final PdfStreamDecoder decoder,
                                       final Map<String, PdfFont> fontCache, final PdfFontFactory fontFactory) {
        // Whitespace-only runs take no height.
        final String text = loose.toString().trim();
        // Cleared on every call so that text is never counted twice.
        loose.setLength(0);
        return text.isEmpty() ? 0 : measure(width, text, font, decoder, fontCache, fontFactory);
    }

    private static double measure(final double width, final String text, final XFontInfo font, final PdfStreamDecoder decoder,
                                  final Map<String, PdfFont> fontCache, final PdfFontFactory fontFactory) {
        final int lines = XFAFormStream.getTotalLines(width, text, font, decoder, fontCache, fontFactory).size();
        // One font size per line, without extra leading: 3 lines at 12pt give 36.
        return (double) lines * font.getSize();
    }

    private static boolean isBlock(final String name) {
        switch (name.toLowerCase()) {
            case "p":
            case "div":
            case "li":
            case "ul":
            case "ol":
            case "h1":
            case "h2":
            case "h3":
            case "h4":
            case "h5":
            case "h6":
                return true;
            default:
                return false;
        }
    }

    /**
     * The CSS declarations in the exact "name:value;..." form that XFAStyle reads (no spaces
     * round the separators, no empty declarations), or null when there are none.
     */
    private static String cleanStyle(final String style) {
        if (style == null || style.isEmpty()) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (final String declaration : style.split(";")) {
            final int colon = declaration.indexOf(':');
            // Drops declarations without a colon or without a name, so " font-size : 10pt ;
            // ;color:red" gives "font-size:10pt;color:red".
            if (colon <= 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(declaration.substring(0, colon).trim()).append(':').append(declaration.substring(colon + 1).trim());
        }
        // Null rather than "" when nothing is left.
        return sb.length() == 0 ? null : sb.toString();
    }
}
