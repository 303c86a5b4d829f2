/*
 * Builds frame properties from a paragraph's property modifiers. A first pass checks whether any
 * frame-related opcode is present and creates the properties only then. A second pass applies each
 * known opcode: wrapping, the position-code byte, offsets or fixed alignments, size, and
 * distances. Width and height rules are set last from the size values. The helpers decode single
 * operands, and mapFrameHAlign maps a small alignment code to another number.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.ParagraphPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.wml.WmlFrameProperties;
import com.renririx.util.ByteUtils;

public class FramePropertiesMapper {
    /**
     * Returns null when no listed opcode occurs.
     */
    static WmlFrameProperties mapFrameProperties(WordDocument doc, ParagraphPropertyExceptions papx) {


        WmlFrameProperties props = null;
        // any frame related modifier creates the frame properties
        for (int i = 0; i < papx.grpprl.size(); i++) {
            SinglePropertyModifier m = papx.grpprl.get(i);

            switch (m.OpCode) {

                case 0x2423:
                case 0x261B:
                case 0x442B:
                case 0x4622:
                case 0x8418:
                case 0x8419:
                case 0x841A:
                case 0x842E:
                    // 0x4622 creates the frame but has no case in the second pass, so it sets no
                    // value.
                    props = new WmlFrameProperties();
                    i = papx.grpprl.size();
                    break;

            }

        }
        if (props != null) {

            for (int i = 0; i < papx.grpprl.size(); i++) {
                SinglePropertyModifier m = papx.grpprl.get(i);

                    switch (m.OpCode) {

                        case 0x2423:

                            parseWrapping(props, m);
                            break;
                        case 0x261B:

                        	parsePositionCodeOprand(props, m);
                            break;
                        case 0x8419:

                            short yOff = ByteUtils.ToInt16(m.Arguments, 0);

                            // Values -20, -16, -12, -8 and -4 select a fixed vertical alignment,
                            // and any other value is an offset divided by 20, so 1440 gives 72.
                            switch (yOff) {
                                case -20:

                                    props.setVAlign(GraphicObjectProperties.V_ALIGN_OUTSIDE);
                                    break;
                                case -16:

                                    props.setVAlign(GraphicObjectProperties.V_ALIGN_INSIDE);
                                    break;
                                case -12:

                                    props.setVAlign(GraphicObjectProperties.V_ALIGN_BOTTOM);
                                    break;
                                case -8:

                                    props.setVAlign(GraphicObjectProperties.V_ALIGN_CENTER);
                                    break;
                                case -4:

                                    props.setVAlign(GraphicObjectProperties.V_ALIGN_TOP);
                                    break;
                                default:
                                    props.setYOffset(yOff / 20);
                            }


                            break;



                        case 0x8418:
                            short xOff = ByteUtils.ToInt16(m.Arguments, 0);
                            // Values -16, -12, -8 and -4 select a fixed horizontal alignment, and
                            // -20 has no case here, so it becomes an offset of -1.
                            switch (xOff) {

                                case -16:

                                    props.setHAlign(GraphicObjectProperties.H_ALIGN_OUTSIDE);
                                    break;
                                case -12:

                                    props.setHAlign(GraphicObjectProperties.H_ALIGN_INSIDE);
                                    break;
                                case -8:

                                    props.setHAlign(GraphicObjectProperties.H_ALIGN_RIGHT);
                                    break;
                                case -4:

                                    props.setHAlign(GraphicObjectProperties.H_ALIGN_CENTER);
                                    break;
                                default:
                                    props.setXOffset(xOff / 20);
                            }
                            break;
                        case 0x841A:
                            // The width is the operand divided by 20; a result of 0 or less, such
                            // as from an operand of 10, is stored as -1.
                            short distX = (short) (ByteUtils.ToInt16(m.Arguments, 0) / 20);
                            props.setWidth(distX > 0 ? distX : -1.0F);
                            break;

                        case 0x442B:
                            short distY = (short) (ByteUtils.ToInt16(m.Arguments, 0) / 20);
                            props.setHeight(distY > 0 ? distY : -1.0F);
                            break;
                        case 0x842F:
                            // A single operand sets both side distances, and 0x842E below does the
                            // same for top and bottom.
                            distX = (short) (ByteUtils.ToInt16(m.Arguments, 0) / 20);
                            props.setDistanceRight(distX);
                            props.setDistanceLeft(distX);

                            break;
                        case 0x842E:
                            distX = (short) (ByteUtils.ToInt16(m.Arguments, 0) / 20);
                            props.setDistanceTop(distX);
                            props.setDistanceBottom(distX);
                            break;
                        default:
                    }

            }


        }
        if (props != null) {
            // A width of -1 gives rule 2 and any other width gives rule 1, so an operand of 2880
            // gives width 144 with rule 1; the height rule follows the same test.
            if (props.getWidth() == -1.0F) {

                props.setWidthRule(2);

            } else {

                props.setWidthRule(1);


            }
            if (props.getHeight() == -1.0F) {

                props.setHeightRule(2);

            } else {

                props.setHeightRule(1);


            }
            props.setContext(doc.getContext());
        }


        return props;

    }

    public static void parseWrapping(WmlFrameProperties props, SinglePropertyModifier m) {
        // The first operand byte is sign-extended to an int; 1 selects top-and-bottom wrapping, 2
        // selects square, and any other value leaves the wrap type unchanged.
        int operand = m.Arguments[0];
        switch (operand) {

            case 1:
                props.setWrapType(GraphicObjectProperties.WRAP_TYPE_TOP_BOTTOM);
                break;


            case 2:
                props.setWrapType(GraphicObjectProperties.WRAP_TYPE_SQUARE);
                break;
        }

    }


    public static void parsePositionCodeOprand(WmlFrameProperties props, SinglePropertyModifier m) {
        // Bits 4 and 5 give the vertical anchor and bits 6 and 7 the horizontal one, so 0x60 gives
        // yPos 2 for paragraph and xPos 1 for margin; codes 1 and 3 both mean page vertically, and
        // codes 2 and 3 both mean page horizontally.
        int operand = m.Arguments[0];
        int yPos = (operand & 0x30) >> 4;
        int xPos = (operand & 0xC0) >> 6;

        switch (yPos) {

            case 0:
                props.setVAlignRel(GraphicObjectProperties.V_REL_MARGIN);
                break;

            case 1:
                props.setVAlignRel(GraphicObjectProperties.V_REL_PAGE);
                break;
            case 2:
                props.setVAlignRel(GraphicObjectProperties.V_REL_PARAGRAPH);
                break;
            case 3:
                props.setVAlignRel(GraphicObjectProperties.V_REL_PAGE);
                break;


        }

        switch (xPos) {

            case 0:
                props.setHAlignRel(GraphicObjectProperties.H_REL_COLUMN);
                break;

            case 1:
                props.setHAlignRel(GraphicObjectProperties.H_REL_MARGIN);
                break;
            case 2:
                props.setHAlignRel(GraphicObjectProperties.H_REL_PAGE);
                break;
            case 3:
                props.setHAlignRel(GraphicObjectProperties.H_REL_PAGE);
                break;


        }

    }


    /**
     * Maps codes 0, 1 and 2 to 3, 1 and 2, and any other code to 0.
     */
    public static int mapFrameHAlign(int hAlign) {
        switch (hAlign) {
            case 0:

                return 3;

            case 1:

                return 1;

            case 2:

                return 2;
        }
        return 0;
    }


}
