/*
 * Translates one paragraph's property exceptions from the binary Word format into a
 * WmlParagraphProperties object. map walks the list of single property modifiers once and keeps
 * each recognised opcode's value in a local variable. An initial value of -1 or null marks a local
 * as absent. After the loop the collected values are written to the result, and most twip values
 * are divided by 20 to give points. Borders are gathered in a list, and when more than one was
 * seen, removeBorderRepetition keeps one per side and builds a BorderProperties.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.BorderCode;
import com.renririx.ooxml.filters.office2003.word.Global;
import com.renririx.ooxml.filters.office2003.word.LineSpacingDescriptor;
import com.renririx.ooxml.filters.office2003.word.ParagraphPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.ShadingDescriptor;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.TabDescriptor;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.BorderProperties;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.TabStop;
import com.renririx.ooxml.wml.WmlFrameProperties;
import com.renririx.ooxml.wml.WmlParagraphProperties;
import com.renririx.util.ByteUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ParagraphPropertiesMapper {
    /**
     * Unrecognised opcodes are skipped. When an opcode repeats, the later modifier overwrites
     * scalar values, while borders and tabs accumulate in order.
     */
    public static WmlParagraphProperties map(WordDocument document, ParagraphPropertyExceptions papx) {
        WmlParagraphProperties paragraphProps = new WmlParagraphProperties();
        int align = -1;
        ArrayList borders = new ArrayList();
        ArrayList tabs = new ArrayList();
        short dxaLeftLogical = -1;
        short indentLeftPhysical = -1;
        short dxaRightLogical = -1;
        short dxaRightPhysical = -1;
        String firstLineIndetationProp = null;
        int firstLineindentionValue = -1;
        float spacingValue_LSPD = -1;
        int spacingValueRule_LSPD = -1;
        short spacingBefore = -1;
        short spacingAfter = -1;
        byte numberingLevel = -1;
        String numberingId = null;
        byte bidi = -1;
        int keepLines = -1;
        int keepNext = -1;
        byte contextualSpacingProp = -1;
        byte pageBreakBefore = -1;
        String styleId = null;
        // The style id comes from the stylesheet description that papx.istd indexes.
        styleId = StyleSheetMapper.makeStyleId(document.Styles.getDescription(papx.istd));

        // switch over the sprm opcodes of the paragraph properties
        for (int idx = 0; idx < papx.grpprl.size(); idx++) {
            SinglePropertyModifier sprmCP = papx.grpprl.get(idx);
            switch (sprmCP.OpCode) {

                case 9738:
                    numberingLevel = sprmCP.Arguments[0];
                    break;
                case 9219:
                case 9313:
                    // Codes 0, 1 and 2 pass through unchanged and every other code collapses to 3,
                    // so an argument of 4 yields align 3.
                    byte alignCode = sprmCP.Arguments[0];
                    switch (alignCode) {
                        case 0:
                            align = 0;
                            break;
                        case 1:
                            align = 1;
                            break;
                        case 2:
                            align = 2;
                            break;
                        default:
                            align = 3;
                            break;
                    }
                    break;
                // These two opcodes record only that the modifier is present; their argument byte
                // is never read, so each value is either -1 or 1.
                case 9221:
                    keepLines = 1;
                    break;
                case 9222:
                    keepNext = 1;
                    break;
                case 9223:
                    pageBreakBefore = sprmCP.Arguments[0];
                    break;
                case 25636:
                case 50766:
                    // Each border opcode pair decodes its argument bytes into a BorderCode and
                    // maps it with a side code (2 top, 3 bottom, 0 left, 1 right, 4 between),
                    // matching the cases removeBorderRepetition switches on.
                    Border borderTop = new Border();
                    BorderCode brcTop = new BorderCode(sprmCP.Arguments);
                    BorderMapper.map(brcTop, 2, borderTop);
                    borders.add(borderTop);
                    break;
                case 25638:
                case 50768:
                    Border borderBottom = new Border();
                    BorderCode brcBottom = new BorderCode(sprmCP.Arguments);
                    BorderMapper.map(brcBottom, 3, borderBottom);
                    borders.add(borderBottom);
                    break;
                case 25637:
                case 50767:
                    Border borderLeft = new Border();
                    BorderCode brcLeft = new BorderCode(sprmCP.Arguments);
                    BorderMapper.map(brcLeft, 0, borderLeft);
                    borders.add(borderLeft);

                    break;
                case 25639:
                case 50769:
                    Border borderRight = new Border();
                    BorderCode brcRight = new BorderCode(sprmCP.Arguments);
                    BorderMapper.map(brcRight, 1, borderRight);
                    borders.add(borderRight);
                    break;
                case 25640:
                case 50770:
                    // mapped, but not added to the paragraph borders
                    Border borderBetween = new Border();
                    BorderCode brcBetween = new BorderCode(sprmCP.Arguments);
                    BorderMapper.map(brcBetween, 4, borderBetween);
                    break;
                case 50701:
                case 50709:
                    // Argument layout is a deleted-tab count byte and their 16-bit positions, then
                    // an added-tab count byte, their 16-bit positions, and one descriptor byte per
                    // added tab after all positions.
                    int offset = 0;
                    int cDel = sprmCP.Arguments[offset];
                    offset += 1;
                    // Each deleted position becomes a clear tab stop at position/20, so 720
                    // becomes 36. Opcode 50709 steps 4 bytes per entry and the other opcode steps
                    // 2, and the loop stops before reading past the array.
                    for (int i = 0; i < cDel && offset + 1 < sprmCP.Arguments.length; i++) {
                        tabs.add(new TabStop(ByteUtils.ToInt16(sprmCP.Arguments, offset) / 20, -1, "clear"));
                        if (sprmCP.OpCode == 50709)
                            offset += 4;
                        else
                            offset += 2;
                    }
                    // When the deleted section uses up the whole argument, there is no added-tab
                    // count to read.
                    if (offset >= sprmCP.Arguments.length)
                        break;
                    int cAdd = sprmCP.Arguments[offset];
                    offset += 1;
                    for (int i = 0; i < cAdd
                            && offset + cAdd * 2 + i < sprmCP.Arguments.length
                            && offset + i * 2 + 1 < sprmCP.Arguments.length; i++) {
                        // Descriptors follow the position block. With cAdd 2 and offset k, the
                        // positions sit at k and k+2 and the descriptors at k+4 and k+5.
                        TabDescriptor tbd = new TabDescriptor(sprmCP.Arguments[offset + cAdd * 2 + i]);
                        String jcTab = Global.GetJustification(tbd.jc);
                        // Left and numTab give 1, center gives 2, right 3 and both 5; any other
                        // justification stays -1.
                        int align_res = -1;
                        if (jcTab == "left")
                            align_res = 1;

                        if (jcTab == "numTab")
                            align_res = 1;
                        else if (jcTab == "center")
                            align_res = 2;
                        else if (jcTab == "right")
                            align_res = 3;
                        else if (jcTab == "both")
                            align_res = 5;
                        String tlc = Global.GetTabLeader(tbd.tlc);
                        // Integer division truncates, so 1450 twips becomes 72.
                        int position = ByteUtils.ToInt16(sprmCP.Arguments, offset + i * 2) / 20;
                        TabStop tab = new TabStop(position, align_res, tlc);
                        tabs.add(tab);
                    }
                    break;
                case 33806:
                    dxaRightPhysical = ByteUtils.ToInt16(sprmCP.Arguments, 0);
                    break;
                case 33807:
                    indentLeftPhysical = ByteUtils.ToInt16(sprmCP.Arguments, 0);
                    break;
                case 33809:
                case 33888:
                    // A non-negative value is a first-line indent; a negative one is stored as a
                    // hanging indent of its magnitude. The raw value is set now and replaced in
                    // points after the loop, so -360 becomes hanging 360 here and 18 later.
                    firstLineindentionValue = ByteUtils.ToInt16(sprmCP.Arguments, 0);
                    if (firstLineindentionValue >= 0) {
                        firstLineIndetationProp = "firstLine";
                        paragraphProps.setIndentationFirstLine(firstLineindentionValue);
                    } else {
                        firstLineIndetationProp = "hanging";
                        firstLineindentionValue *= -1;
                        paragraphProps.setHanging(firstLineindentionValue);
                    }
                    break;
                case 42003:
                    spacingBefore = ByteUtils.ToInt16(sprmCP.Arguments, 0);
                    break;
                case 42004:
                    spacingAfter = ByteUtils.ToInt16(sprmCP.Arguments, 0);
                    break;

                case 17453:
                case 50765:
                    ShadingDescriptor shading = new ShadingDescriptor(sprmCP.Arguments);
                    paragraphProps.setShading(shading.getShadingColor());
                    break;

                case 25618:
                    LineSpacingDescriptor lspdNew = new LineSpacingDescriptor(sprmCP.Arguments);
                    // Multiple spacing uses rule 0 and divides by 240, so 360 gives 1.5.
                    // Otherwise, values below 31680 use rule 2 at dyaLine/20 (280 gives 14.0).
                    // Values above 33856 use rule 1 at (65536 - dyaLine)/20 (65296 gives 12.0).
                    // Values from 31680 to 33856 change neither variable.
                    if (lspdNew.fMultLinespace) {
                        spacingValueRule_LSPD = 0;
                        spacingValue_LSPD = ((float) lspdNew.dyaLine / 240);
                    } else {
                        if (lspdNew.dyaLine < 31680) {
                            spacingValueRule_LSPD = 2;
                            spacingValue_LSPD = ((float) lspdNew.dyaLine / 20);
                        }
                        if (33856 < lspdNew.dyaLine) {
                            spacingValueRule_LSPD = 1;
                            spacingValue_LSPD = (65536 - lspdNew.dyaLine) / 20.0F;
                        }
                    }
                    break;

                case 17931:
                    // The id is read unsigned and kept as its decimal string; it later keys the
                    // list manager lookup.
                    numberingId = String.valueOf((int) ByteUtils.ToUInt16(sprmCP.Arguments, 0));
                    break;
                case 33886:
                    dxaLeftLogical = ByteUtils.ToInt16(sprmCP.Arguments, 0);
                    break;
                case 33885:
                    dxaRightLogical = ByteUtils.ToInt16(sprmCP.Arguments, 0);
                    break;
                case 9281:
                    bidi = sprmCP.Arguments[0];
                    break;
                case 9325:
                    contextualSpacingProp = sprmCP.Arguments[0];
                    break;

            }
        }

        // This runs before setBorders, so the list handed over is already reduced. A single border
        // reaches the result only through setBorders, and no BorderProperties is built for it.
        if (borders.size() > 1) {
            removeBorderRepetition(paragraphProps, borders);
        }
        paragraphProps.setStyle(styleId);
        paragraphProps.setBorders(borders);
        if (align != -1)
            paragraphProps.setAlign(align);

        // The raw values set during the loop are replaced here by their point values.
        if (!(firstLineIndetationProp == null || firstLineindentionValue == -1)) {
            if (firstLineIndetationProp == "firstLine") {
                paragraphProps.setIndentationFirstLine(firstLineindentionValue / 20);
            }
            if (firstLineIndetationProp == "hanging") {
                paragraphProps.setHanging(firstLineindentionValue / 20);
            }
        }
        // Rule 0 carries a multiplier and clears the absolute spacing to -1; rules 1 and 2 do the
        // reverse.
        if (spacingValueRule_LSPD != -1) {
            paragraphProps.setLineRule(spacingValueRule_LSPD);

            if (spacingValueRule_LSPD == 0) {
                paragraphProps.setMultipliedLeading(spacingValue_LSPD);
                paragraphProps.setSpacingLine(-1.0F);
            } else {
                paragraphProps.setMultipliedLeading(-1.0F);
                paragraphProps.setSpacingLine(spacingValue_LSPD);
            }
        }

        // With integer division, 250 twips becomes 12 points.
        if (spacingBefore != -1)
            paragraphProps.setSpacingBefore(spacingBefore / 20);
        if (spacingAfter != -1)
            paragraphProps.setSpacingAfter(spacingAfter / 20);
        if (pageBreakBefore != -1)
            paragraphProps.setPageBreakBefore(pageBreakBefore);
        paragraphProps.setNumberingLevel(numberingLevel);
        paragraphProps.setNumberingId(numberingId);
        paragraphProps.setTabs(tabs);
        paragraphProps.setBidi(bidi);
        paragraphProps.setKeepLines(keepLines);
        paragraphProps.setKeepNext(keepNext);
        paragraphProps.setContextualSpacing(contextualSpacingProp);


        // This reads the id back through the getter, so it must follow setNumberingId and
        // setNumberingLevel. The paragraph mark then takes the list manager's run properties for
        // that id and level.
        if ((paragraphProps.getNumberingId() != null) && (paragraphProps.getNumberingId().length() > 0)) {
            paragraphProps.setParagraphMarkRunProps(document.getListManager().getRunProperties(paragraphProps.getNumberingId(), paragraphProps.getNumberingLevel()));
        }

        // Frame properties are set only when the frame mapper returns them.
        WmlFrameProperties frameProps = FramePropertiesMapper.mapFrameProperties(document, papx);
        if (frameProps != null) {
            paragraphProps.setFrameProps(frameProps);
        }

        paragraphProps.setContext(document.getContext());
        // Indentations are passed as raw signed values, still -1 when absent.
        paragraphProps.setIndentationLeftLogical(dxaLeftLogical);
        paragraphProps.setIndentationLeftPhysical(indentLeftPhysical);
        paragraphProps.setIndentationRightLogical(dxaRightLogical);
        paragraphProps.setIndentationRightPhysical(dxaRightPhysical);

        // This is called last, after the context and all four indentation values have been set.
        paragraphProps.processIndetations();
        return paragraphProps;
    }

    /**
     * Removes repeated sides from borders in place and stores one BorderProperties on
     * paragraphProps. Walking from the end keeps the last border added for each location: for
     * left, top, left, it keeps indices 2 and 1 and removes 0, leaving top then left.
     */
    private static void removeBorderRepetition(ParagraphProperties paragraphProps, ArrayList borders) {


        Hashtable ht = new Hashtable();
        for (int i = borders.size() - 1; -1 < i; i--) {
            Border brd = (Border) borders.get(i);
            if (ht.containsKey(brd.getLocation() + ""))
                borders.remove(i);
            else
                ht.put(brd.getLocation() + "", brd);
        }

        BorderProperties bp = new BorderProperties();
        for (int i = 0; i < borders.size(); i++) {
            Border brd = (Border) borders.get(i);
            // Only locations 0 to 3 are placed; a border with any other location stays in the list
            // but is assigned to no side.
            switch (brd.getLocation()) {
                case 0:
                    bp.setLeftBorder(brd);
                    break;
                case 1:
                    bp.setRightBorder(brd);
                    break;
                case 2:
                    bp.setTopBorder(brd);
                    break;
                case 3:
                    bp.setBottomBorder(brd);
                    break;
            }
        }
        paragraphProps.setBorderProperites(bp);
    }
}
