/*
 * Reads a DrawingML theme part, or a theme override part, from a package and fills the inherited
 * color map, major and minor font names and the line, fill and background-fill style lists. The
 * constructor does all the work in one pass and returns early, leaving those collections as they
 * were, when the part name, its stream, its root element or its themeElements child is missing. A
 * relationship manager is built from the part's sibling rels path so that picture fills can
 * resolve their images. parseFillStyle turns each fill-list child into the matching fill object.
 */
package com.renririx.ooxml.pml;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.dml.BlipFill;
import com.renririx.ooxml.dml.FillStyle;
import com.renririx.ooxml.dml.GradientFill;
import com.renririx.ooxml.dml.LineStyle;
import com.renririx.ooxml.dml.SolidFill;
import com.renririx.opc.PackageReader;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.io.InputStream;

public class ThemeManager extends com.renririx.ooxml.dml.ThemeManager {

    private static final String NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String TAG_THEME_ELEMENTS = "themeElements";
    private static final String TAG_COLOR_SCHEME = "clrScheme";
    private static final String TAG_FONT_SCHEME = "fontScheme";
    private static final String TAG_FORMAT_SCHEME = "fmtScheme";
    private static final String TAG_MAJOR_FONT = "majorFont";
    private static final String TAG_MINOR_FONT = "minorFont";
    private static final String TAG_LATIN = "latin";
    private static final String TAG_EAST_ASIAN = "ea";
    private static final String TAG_SCRIPT_FONT = "font";
    private static final String TAG_SYSTEM_COLOR = "sysClr";
    private static final String TAG_SRGB_COLOR = "srgbClr";
    private static final String TAG_LINE_STYLE_LIST = "lnStyleLst";
    private static final String TAG_FILL_STYLE_LIST = "fillStyleLst";
    private static final String TAG_BG_STYLE_LIST = "bgFillStyleLst";
    private static final String TAG_LINE = "ln";
    private static final String ATTRIBUTE_TYPEFACE = "typeface";
    private static final String ATTRIBUTE_SCRIPT = "script";
    private static final String ATTRIBUTE_VAL = "val";
    private static final String ATTRIBUTE_LAST_COLOR = "lastClr";
    private static final Color DEFAULT_COLOR = Color.BLACK;
    private static final String VAL_SCRIPT_BIDI = "Arab";

    public ThemeManager(PackageReader packageReader, String themePartName) {
        if (null == themePartName) {
            return;
        }
        InputStream is = packageReader.getInputStream(themePartName);
        if (is == null) {
            return;
        }
        XmlElement rootElement = XmlElement.getRootElement(is);
        if (rootElement == null) {
            return;
        }
        XmlElement themeElements;
        // A themeOverride root holds the color, font and format schemes directly, so the root
        // itself stands in for the themeElements container.
        if (rootElement.getLocalName().equalsIgnoreCase("themeOverride")) {
            themeElements = rootElement;
        } else {
            themeElements = rootElement.getChild(NAMESPACE, TAG_THEME_ELEMENTS);
            if (themeElements == null) {
                return;
            }

        }
        RelationshipManager rm = null;
        // Builds the rels path next to the part, for example "ppt/theme/theme1.xml" becomes
        // "ppt/theme/_rels/theme1.xml.rels". A name without a slash leaves rm null, and picture
        // fills then receive a null relationship manager.
        int index = themePartName.lastIndexOf("/");
        if (index > -1) {
            String themeRelPath = themePartName.substring(0, index + 1) + "_rels/" + themePartName.substring(index + 1) + ".rels";
            rm = new RelationshipManager(packageReader, themeRelPath);
        }
        XmlElement colorNode = themeElements.getChild(NAMESPACE, TAG_COLOR_SCHEME);
        XmlElement fontNode = themeElements.getChild(NAMESPACE, TAG_FONT_SCHEME);
        XmlElement styleNode = themeElements.getChild(NAMESPACE, TAG_FORMAT_SCHEME);
        if (colorNode != null) {
            // Each direct child of clrScheme is a named color slot, and its local name becomes the
            // key in the color map.
            XmlElement[] schemeColors = colorNode.getDirectChildren(NAMESPACE, null);
            for (int i = 0; i < schemeColors.length; i++) {
                String colorName = schemeColors[i].getLocalName();
                // Black is kept unless the slot's child is srgbClr, or sysClr carrying lastClr, so
                // any other color form maps to black.
                Color color = DEFAULT_COLOR;
                XmlElement colorElement = schemeColors[i].getChild(NAMESPACE, null);
                if (colorElement.getLocalName().equals(TAG_SRGB_COLOR)) {
                    color = ColorManager.convertFromString(colorElement.getAttribute(
                            null, ATTRIBUTE_VAL, true));
                } else if (colorElement.getLocalName().equals(TAG_SYSTEM_COLOR)
                    && colorElement.hasAttribute(null, ATTRIBUTE_LAST_COLOR)) {
                    color = ColorManager.convertFromString(colorElement.getAttribute(
                            null, ATTRIBUTE_LAST_COLOR, true));
                }
                colors.put(colorName, color);
            }
        }
        // Runs after the scheme loop, so tx1 is black whatever the scheme defines for it.
        colors.put("tx1", Color.BLACK);
        if (fontNode != null) {
            XmlElement majorFont = fontNode.getChild(NAMESPACE, TAG_MAJOR_FONT);
            majorAsciiFont = majorFont.getChild(NAMESPACE, TAG_LATIN).
                    getAttribute(null, ATTRIBUTE_TYPEFACE, true);
            majorEastAsianFont = majorFont.getChild(
                    NAMESPACE, TAG_EAST_ASIAN).getAttribute(
                            null, ATTRIBUTE_TYPEFACE, true);
            // HAnsi and bidi fonts start as the latin typeface. The bidi font is then replaced
            // only by the first script font whose script is "Arab", compared case-insensitively.
            majorHAnsiFont = majorAsciiFont;
            majorBidiFont = majorAsciiFont;
            XmlElement[] fonts = majorFont.getDirectChildren(NAMESPACE,
                    TAG_SCRIPT_FONT);
            for (int i = 0; i < fonts.length; i++) {
                String scriptStr = fonts[i].getAttribute(null, ATTRIBUTE_SCRIPT,
                        true);
                if (scriptStr != null && scriptStr.equalsIgnoreCase(VAL_SCRIPT_BIDI)) {
                    majorBidiFont = fonts[i].getAttribute(null,
                            ATTRIBUTE_TYPEFACE, true);
                    break;
                }
            }
            XmlElement minorFont = fontNode.getChild(NAMESPACE, TAG_MINOR_FONT);
            minorAsciiFont = minorFont.getChild(NAMESPACE, TAG_LATIN).
                    getAttribute(null, ATTRIBUTE_TYPEFACE, true);
            minorEastAsianFont
                    = minorFont.getChild(NAMESPACE, TAG_EAST_ASIAN).getAttribute(
                            null, ATTRIBUTE_TYPEFACE, true);
            // Same rules as the major font: HAnsi copies latin, and bidi copies latin unless an
            // "Arab" script font comes first.
            minorHAnsiFont = minorAsciiFont;
            minorBidiFont = minorAsciiFont;
            fonts = minorFont.getDirectChildren(NAMESPACE, TAG_SCRIPT_FONT);
            for (int i = 0; i < fonts.length; i++) {
                String scriptStr = fonts[i].getAttribute(null, ATTRIBUTE_SCRIPT,
                        true);
                if (scriptStr != null && scriptStr.equalsIgnoreCase(VAL_SCRIPT_BIDI)) {
                    minorBidiFont = fonts[i].getAttribute(null,
                            ATTRIBUTE_TYPEFACE, true);
                    break;
                }

            }
        }
        if (styleNode != null) {

            XmlElement lineNode = styleNode.getChild(NAMESPACE, TAG_LINE_STYLE_LIST);
            if (lineNode != null) {
                // Each ln child becomes one LineStyle, appended in document order after any styles
                // already in the list.
                XmlElement[] lines = lineNode.getDirectChildren(NAMESPACE, TAG_LINE);
                for (int i = 0; i < lines.length; i++) {
                    lineStyles.add(new LineStyle(lines[i]));
                }
            }

            XmlElement fillNode = styleNode.getChild(NAMESPACE, TAG_FILL_STYLE_LIST);
            if (fillNode != null) {
                // Every child in the DrawingML namespace is passed on, and unrecognised ones come
                // back null and are still added, so the list has one entry per child in document
                // order.
                XmlElement[] fills = fillNode.getDirectChildren(NAMESPACE, null);
                for (int i = 0; i < fills.length; i++) {
                    fillStyles.add(parseFillStyle(fills[i], rm, packageReader));
                }
            }

            XmlElement bgFillNode = styleNode.getChild(NAMESPACE, TAG_BG_STYLE_LIST);
            if (bgFillNode != null) {
                // Background fills are parsed with the same rules as the fill list above, into
                // their own list.
                XmlElement[] fills = bgFillNode.getDirectChildren(NAMESPACE, null);
                for (int i = 0; i < fills.length; i++) {
                    bgFillStyles.add(parseFillStyle(fills[i], rm, packageReader));
                }
            }

        }

    }

    /**
     * Chooses the fill type from the element's local name, ignoring case: noFill, solidFill,
     * blipFill or gradFill. Solid and gradient fills receive this manager, and picture fills
     * receive the relationship manager and package reader. A null element or any other name
     * returns null.
     */
    private FillStyle parseFillStyle(XmlElement fillElement, RelationshipManager rm, PackageReader packageReader) {
        if (fillElement == null) {
            return null;
        }
        FillStyle fillStyle = null;
        if (fillElement.getLocalName().equalsIgnoreCase("noFill")) {
            fillStyle = new FillStyle(FillStyle.FILL_TYPE_NONE);
            // A no-fill style is explicitly marked unfilled, so callers can tell it apart from a
            // fill that paints.
            fillStyle.setFilled(false);
        } else if (fillElement.getLocalName().equalsIgnoreCase("solidFill")) {
            fillStyle = new SolidFill(fillElement, this, null);
        } else if (fillElement.getLocalName().equalsIgnoreCase("blipFill")) {
            fillStyle = new BlipFill(fillElement, rm, packageReader);
        } else if (fillElement.getLocalName().equalsIgnoreCase("gradFill")) {
            fillStyle = new GradientFill(fillElement, this, null);
        }
        return fillStyle;
    }

}
