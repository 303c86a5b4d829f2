/*
 * Converts a character property exception into WmlRunProperties. One pass over the modifier list
 * fills local values, with -1 meaning not set and later opcodes overriding earlier ones, and the
 * locals are then copied onto the result. Font names are looked up in the document's FontTable and
 * style ids in its Styles, whenever the matching opcodes appear. If a style was named and the
 * document's style manager holds run properties for it, those are merged in last.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.FontFamilyName;
import com.renririx.ooxml.filters.office2003.word.Global;
import com.renririx.ooxml.filters.office2003.word.ShadingDescriptor;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.wml.StyleManagerDoc;
import com.renririx.ooxml.wml.WmlRunProperties;
import com.renririx.util.ByteUtils;

import java.awt.Color;
import java.util.ArrayList;

public class RunPropertiesMapper {

    /**
     * Stored for bold or italic when the argument byte is 129, kept apart from on (1), off (0) and
     * unset (-1).
     */
    public static final int PROPERTY_TOGGLE = 2;
    /**
     * Opcodes whose argument indexes the font table for the ASCII, east Asian and high-ANSI font
     * names, in that order.
     */
    private static final int sprmCRgftc0 = 19023;
    private static final int sprmCRgftc1 = 19024;
    private static final int sprmCRgftc2 = 19025;
    private static final int sprmCIdctHint = 10351;

    public static WmlRunProperties map(WordDocument document, CharacterPropertyExceptions cpx) {
        WmlRunProperties props = new WmlRunProperties();

        String AsciiFontName = null;
        String HighAnsiFontName = null;
        String EastAsianFontName = null;
        String ComplexFontName = null;
        int st = -1;
        String Style = null;
        String Ctext = null;
        ShadingDescriptor shade = null;
        int FontSize = -1;
        int cs = -1;
        int bold = -1;
        int italic = -1;
        int underline = -1;
        int strike = -1;
        int superup = -1;
        int superdown = -1;
        int smallcaps = -1;
        int caps = -1;
        int ts = -1;
        // Unset is marked by -1, so a computed value of exactly -1 is not applied: a raw -100 for
        // scale, or -20 for spacing.
        float scale = -1;
        float spacing = -1;
        Color shadeColor = null;

        ArrayList grpprl = cpx.grpprl;

        for (int j = 0; j < grpprl.size(); j++) {
            SinglePropertyModifier op = (SinglePropertyModifier) grpprl.get(j);
            switch (op.OpCode) {
                case 2101:
                    // The byte is read unsigned: 0 is off, 1 on, 128 unset (-1) and 129
                    // PROPERTY_TOGGLE. Any other byte leaves the earlier value in place.
                    switch (ByteUtils.UnsignedByte(op.Arguments[0])) {
                        case 0:
                            bold = 0;
                            break;
                        case 128:
                            bold = -1;
                            break;
                        case 1:
                            bold = 1;
                            break;
                        case 129:
                            bold = PROPERTY_TOGGLE;
                    }
                    break;
                case 2102:
                    switch (ByteUtils.UnsignedByte(op.Arguments[0])) {
                        case 0:
                            italic = 0;
                            break;
                        case 128:
                            italic = -1;
                            break;
                        case 1:
                            italic = 1;
                            break;
                        case 129:
                            italic = PROPERTY_TOGGLE;
                    }
                    break;
                case 2103:
                    // Strike has no 129 case, so that byte, like any other unlisted one, leaves
                    // strike unchanged.
                    switch (ByteUtils.UnsignedByte(op.Arguments[0])) {
                        case 0:
                            strike = 0;
                            break;
                        case 128:
                            strike = -1;
                            break;
                        case 1:
                            strike = 1;
                            break;
                    }
                    break;
                case 2106:
                    // Any nonzero byte sets small caps, and 0 clears it; caps below works the same
                    // way.
                    smallcaps = op.Arguments[0] == 0 ? 0 : 1;
                    break;
                case 2107:
                    caps = op.Arguments[0] == 0 ? 0 : 1;
                    break;
                case 2108:
                    // Maps inversely onto visibility: 0 gives 1, 1 gives 0, 129 gives 2, and 128
                    // or any other byte gives -1. The value is written straight onto props rather
                    // than into a local.
                    switch (ByteUtils.UnsignedByte(op.Arguments[0])) {
                        case 0:
                            props.setVisible(1);
                            break;
                        case 128:
                            props.setVisible(-1);
                            break;
                        case 1:
                            props.setVisible(0);
                            break;
                        case 129:
                            props.setVisible(2);
                            break;
                        default:
                            props.setVisible(-1);
                            break;
                    }
                    break;
                case 2138:
                    props.setRtl(1);
                    break;
                case sprmCIdctHint:
                    // hint value, not used
                    byte idctHint = op.Arguments[0];
                    break;
                // A zero argument clears shadeColor. Otherwise the byte is looked up through
                // Global.GetEnglishColor and parsed by ColorManager.
                case 10764:
                    shadeColor = null;
                    if (op.Arguments[0] != 0) {
                        shadeColor = ColorManager.convertFromString(Global.GetEnglishColor(op.Arguments[0]));
                    }
                    break;
                case 10814:
                    // 0 is off, 1 on and 128 unset; other bytes, including 129, leave the earlier
                    // value.
                    switch (ByteUtils.UnsignedByte(op.Arguments[0])) {
                        case 0:
                            underline = 0;
                            break;
                        case 1:
                            underline = 1;
                            break;
                        case 128:
                            underline = -1;
                            break;
                    }
                    break;
                // These two opcodes and 26736 all write Ctext, so whichever comes last decides the
                // colour, which is parsed once after the loop.
                case 10818:
                case 19040:
                    Ctext = new String(Global.GetColor(op.Arguments[0]));
                    break;
                // Separate modifiers can set both superup and superdown; the order in which they
                // are applied after the loop decides the result.
                case 10824:
                    // An argument of 2 counts as subscript.
                    if (op.Arguments[0] == 1) {
                        superup = 1;
                    } else if (op.Arguments[0] == 2) {
                        superdown = 1;
                    }
                    break;
                case 18514:
                    // A raw 150 gives a scale of 1.5.
                    scale = ByteUtils.ToInt16(op.Arguments, 0) / 100.0f;
                    break;
                case 18534:
                case 51825:
                    // The descriptor keeps the last shading modifier. shadeColor is also written
                    // by 10764, so whichever of the two came last wins.
                    shade = new ShadingDescriptor(op.Arguments);
                    shadeColor = shade.getShadingColor();
                    break;
                case 18541:
                case 18547:
                    ByteUtils.ToInt16(op.Arguments, 0);
                    break;
                case 18992:
                    // Read as an unsigned 16-bit char, resolved to a style description and then to
                    // a style id; that id later selects the style's run properties.
                    char istd = ByteUtils.ToUInt16(op.Arguments, 0);
                    Style = StyleSheetMapper.makeStyleId(document.Styles.getDescription(istd));
                    break;
                case 19011:
                    // Integer halving truncates, so a raw 21 gives 10; the complex-script size
                    // below does the same.
                    FontSize = ByteUtils.ToInt16(op.Arguments, 0) / 2;
                    break;
                case sprmCRgftc0:
                    // ToUInt16 is unsigned, so only the upper bound needs checking. An
                    // out-of-range index leaves the name as it was, or null if never set.
                    if (ByteUtils.ToUInt16(op.Arguments, 0) < document.FontTable.Data.size()) {
                        AsciiFontName = document.FontTable.Data.get(ByteUtils.ToUInt16(op.Arguments, 0)).xszFtn;
                    }
                    break;
                case sprmCRgftc1:
                    if (ByteUtils.ToUInt16(op.Arguments, 0) < document.FontTable.Data.size()) {
                        EastAsianFontName = document.FontTable.Data.get(ByteUtils.ToUInt16(op.Arguments, 0)).xszFtn;
                    }
                    break;
                case sprmCRgftc2:
                    if (ByteUtils.ToUInt16(op.Arguments, 0) < document.FontTable.Data.size()) {
                        HighAnsiFontName = document.FontTable.Data.get(ByteUtils.ToUInt16(op.Arguments, 0)).xszFtn;
                    }
                    break;
                case 19038:
                    if (ByteUtils.ToUInt16(op.Arguments, 0) < document.FontTable.Data.size()) {
                        ComplexFontName = document.FontTable.Data.get(ByteUtils.ToUInt16(op.Arguments, 0)).xszFtn;
                    }
                    break;
                case 19041:
                    cs = ByteUtils.ToInt16(op.Arguments, 0) / 2;
                    break;
                case 26736:
                    // Any exception is swallowed, leaving Ctext as set by an earlier colour
                    // opcode, or null.
                    try {
                        Ctext = ByteUtils.getHexString(op.Arguments);
                    } catch (Exception e) {
                    }
                    break;
                case 34880:
                    // A raw 40 gives a spacing offset of 2.0.
                    spacing = ByteUtils.ToInt16(op.Arguments, 0) / 20.0f;
                    break;
            }
        }

        // Applied first from the descriptor, then replaced below when shadeColor is non-null. If a
        // zero 10764 came last, shadeColor is null and the descriptor's colour stays.
        if (shade != null && shade.getShadingColor() != null) {
            props.setShading(shade.getShadingColor());
        }

        props.setAsciiFontName(AsciiFontName);
        props.setEastAsianFontName(EastAsianFontName);
        props.setHighAnsiFontName(HighAnsiFontName);
        props.setComplexScriptFontName(ComplexFontName);
        props.setStyle(Style);
        // A null Ctext still calls the setter, passing null.
        props.setColor(Ctext == null ? null : ColorManager.convertFromString(Ctext));
        props.setFontSize(FontSize);
        props.setCsFontSize(cs);
        props.setBold(bold);
        props.setItalic(italic);
        props.setUnderline(underline);
        props.setStrike(strike);
        // superdown is applied before superup, so when both were set the result is superscript 1.
        if (superdown != -1) {
            props.setSuperscript(-1);
        }
        if (superup != -1) {
            props.setSuperscript(1);
        }
        props.setSmallCaps(smallcaps);
        props.setCaps(caps);
        if (shadeColor != null) {
            props.setShading(shadeColor);
        }
        if (spacing != -1) {
            props.setCharacterSpacingOffset(spacing);
        }
        if (scale != -1) {
            props.setCharacterSpacingScale(scale);
        }

        // Without a style id or a style manager, the properties come only from the modifiers.
        if(Style == null || document.getStyleManager()==null){
            return props;
        }
                
        StyleManagerDoc sm = document.getStyleManager();
        if (sm.getRunProperties(Style, 1) == null) {
            return props;
        }
        // The style's run properties, fetched with argument 1, are merged in after every modifier
        // value.
        props.copyProperties(sm.getRunProperties(Style, 1), false);
        return props;
    }
}
