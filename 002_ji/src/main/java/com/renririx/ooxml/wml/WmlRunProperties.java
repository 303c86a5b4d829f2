/*
 * Holds the character formatting of a run and fills it from a WordprocessingML rPr element. parse
 * walks the element's WML children in order, and processTag maps each recognized tag onto the
 * inherited fields. Units are converted on the way: half-point sizes become points, twentieths
 * become points and percentages become factors. Theme font names are resolved through the
 * context's theme manager when a context is given. The rStyle id is only stored in Style for
 * callers to read through getStyle; no style lookup happens here.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.xml.XmlElement;

public class WmlRunProperties extends RunProperties implements Cloneable {

    /**
     * Null until an rStyle tag is parsed; holds the id as written, not a resolved style.
     */
    private String Style = null;

    @Override
    public Object clone() {
        WmlRunProperties result = null;
        try {
            result = (WmlRunProperties) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return result;
    }

    /**
     * A null element leaves the properties unchanged. Children are processed in document order, so
     * when two of them set the same field the later one wins: highlight followed by shd leaves the
     * shd colour in shading.
     */
    public void parse(XmlElement runProp, WmlContext context) {

        if (runProp == null)
            return;

        XmlElement prop = runProp.getChild(
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        while (prop != null) {

            processTag(prop, context);

            prop = prop.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    null);
        }
    }

    /**
     * vanish is tested in its own if before the main chain, so a vanish tag also runs through the
     * chain and matches nothing there.
     */
    private void processTag(XmlElement tag, WmlContext context) {
        if (tag.getLocalName().equals("vanish")) {
            // A missing val counts as true, and the value is inverted: vanish true leaves visible
            // 0, vanish false leaves visible 1.
            boolean sw = tag
                    .getBooleanAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                            "val", true);
            visible = (sw ? 1 : 0);
            if (visible == 0)
                visible = 1;
            else
                visible = 0;
        }
        if (tag.getLocalName().equals("rStyle")) {
            Style = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "val", true);
            return;
        } else if (tag.getLocalName().equals("vertAlign")) {
            String a = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "val", true);
            // superscript becomes 1, subscript -1 and baseline 0; any other value leaves
            // superscript unchanged.
            if (a.equals("superscript"))
                superscript = 1;
            if (a.equals("subscript"))
                superscript = -1;
            if (a.equals("baseline"))
                superscript = 0;
        } else if (tag.getLocalName().equals("rFonts")) {
            // For each script slot an explicit font name wins over its theme attribute. A theme
            // value is replaced by the theme manager's font when there is a context, stays as
            // written when context is null, and a slot with neither attribute keeps its earlier
            // value.
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ascii"))
                asciiFontName = tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ascii", false);
            else if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "asciiTheme")) {
                asciiFontName = tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "asciiTheme",
                        true);
                if (context != null)
                    asciiFontName = context.getThemeManager().getFont(
                            asciiFontName);
            }

            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hAnsi"))
                highAnsiFontName = tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hAnsi", false);
            else if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "hAnsiTheme")) {
                highAnsiFontName = tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hAnsiTheme",
                        true);
                if (context != null)
                    highAnsiFontName = context.getThemeManager().getFont(
                            highAnsiFontName);
            }

            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "cs"))
                complexScriptFontName = tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "cs", false);
            else if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "cstheme")) {
                complexScriptFontName = tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "cstheme", true);
                if (context != null)
                    complexScriptFontName = context.getThemeManager().getFont(
                            complexScriptFontName);
            }

            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "eastAsia"))
                eastAsianFontName = tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "eastAsia", false);
            else if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "eastAsiaTheme")) {
                eastAsianFontName = tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "eastAsiaTheme",
                        true);
                if (context != null)
                    eastAsianFontName = context.getThemeManager().getFont(
                            eastAsianFontName);
            }

            // hint is stored as written, without theme resolution.
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hint"))
                hint = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "hint", false);
        } else if (tag.getLocalName().equals("sz")) {
            // Half-points to points with integer division: val 21 gives 10.
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
                fontSize = tag.getIntAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 0) / 2;
        } else if (tag.getLocalName().equals("szCs")) {
            // Same halving as sz, but through Integer.parseInt, so a non-numeric val throws
            // NumberFormatException.
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
                csFontSize = Integer.parseInt(tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false)) / 2;
        } else if (tag.getLocalName().equals("color")) {
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
                color = ColorManager.convertFromString(tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false));
        } else if (tag.getLocalName().equals("highlight")) {
            // The converted highlight colour is stored in shading, the same field that shd fills.
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
                shading = ColorManager.convertFromString(tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false));
        } else if (tag.getLocalName().equals("shd")) {
            // Only the colour of the parsed Shading is kept.
            Shading sh = new Shading(context, 2);
            sh.parse(tag);
            shading = sh.getColor();
        } else if (tag.getLocalName().equals("b")) {
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                String val = tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
                // The values "0", "false" and "off" turn bold off; other values turn it on.
                if (val.equals("0") || val.equals("false") || val.equals("off")) {
                    bold = 0;
                    return;
                }
            }
            // A b tag without val, or with any val not listed above, sets bold to 1.
            bold = 1;
        } else if (tag.getLocalName().equals("i")) {
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                String val = tag.getAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
                if (val.equals("0") || val.equals("false") || val.equals("off")) {
                    italic = 0;
                    return;
                }
            }
            italic = 1;
        } else if (tag.getLocalName().equals("strike")) {
            String val = "";
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                // A val of "0" clears strike.
                if (!tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "val", false).equals("0"))
                    strike = 1;
                else
                    strike = 0;
            } else
                strike = 1;
        } else if (tag.getLocalName().equals("dstrike")) {
            // dstrike sets strike to 2 whatever its val; it shares the field with strike, so the
            // later of the two tags wins.
            strike = 2;
        } else if (tag.getLocalName().equals("u")) {
            String val = "";
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                // Every underline style other than none becomes 1: double or wave gives the same 1
                // as single.
                if (!tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "val", false).equals("none"))
                    underline = 1;
                else
                    underline = 0;
            } else
                underline = 1;
        } else if (tag.getLocalName().equals("caps")) {
            // caps and smallCaps read val; a missing val turns them on.
            caps = (tag.getBooleanAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "val", true) ? 1 : 0);
        } else if (tag.getLocalName().equals("smallCaps")) {
            smallCaps = (tag.getBooleanAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                    "val", true) ? 1 : 0);
        } else if (tag.getLocalName().equals("rtl")) {
            // A missing val turns rtl on; a present val is read as a boolean with false as the
            // default.
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                boolean sw = tag.getBooleanAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "val", false);
                rtl = (sw ? 1 : 0);
            } else
                rtl = 1;
        } else if (tag.getLocalName().equals("vertAlign")) {
            String val = null;
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
                val = tag.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "val", false);

            if (val.equals("superscript"))
                vertAlign = 1;
        } else if (tag.getLocalName().equals("spacing")) {
            // val is in twentieths of a point, so 40 gives 2.0; without val the offset keeps its
            // earlier value.
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
                characterSpacingOffset = tag.getFloatAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 0.0f) / 20.0f;
        } else if (tag.getLocalName().equals("w")) {
            // val is a percentage turned into a factor, so 150 gives 1.5; without val the scale
            // keeps its earlier value.
            if (tag.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
                characterSpacingScale = tag.getIntAttribute(
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 100) / 100.0f;
        }
    }

    public String getStyle() {
        return Style;
    }

    /**
     * Replaces the style id directly, without any lookup.
     */
    public void setStyle(String style) {
        Style = style;
    }

}
