/*
 * Translates the binary drawing records of a Word document into VML shape and group objects.
 * mapShape attaches fresh stroke, fill, style and text-box property objects to the target shape
 * and reads the flip flags from the shape record. It then walks the container's option entries
 * once, writing each recognised option id into the matching property object. The coordinate size
 * and up to eight adjustment values are collected during that loop and applied after it. mapGroup
 * reads the bounds, placement options and flips of a group from its first child container, and two
 * private helpers decode a texture title byte array and a fixed-point angle for the option loop.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.DocResourceInfo;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.DiagramBooleans;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.FillStyleBooleanProperties;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GeometryBooleans;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.LineStyleBooleans;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ProtectionBooleans;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RGBColor;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.common.OfficeUtil;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.ooxml.vml.Group;
import com.renririx.ooxml.vml.Shape;
import com.renririx.ooxml.vml.StrokeProperties;
import com.renririx.ooxml.vml.StyleProperties;
import com.renririx.ooxml.vml.TextBoxProperties;
import com.renririx.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShapeMapper {
    /**
     * Option ids for the shape's adjustment values; adjustValue through adjust8Value are the case
     * labels that fill the eight slots of the adjustValues array in mapShape, in the same order.
     */
    private static final int adjustValue = 327; // &H147
    private static final int adjust2Value = 328; // &H148
    private static final int adjust3Value = 329; // &H149
    private static final int adjust4Value = 330; // &H14A
    private static final int adjust5Value = 331; // &H14B
    private static final int adjust6Value = 332; // &H14C
    private static final int adjust7Value = 333; // &H14D
    private static final int adjust8Value = 334; // &H14E
    private static final int adjust9Value = 335; // &H14F
    private static final int adjust10Value = 336; // &H150
    /**
     * Option ids for the arrowheads at the line's start and end; mapShape's switch passes each
     * value to an OfficeUtil arrow style, width or length lookup.
     */
    public static final int lineStartArrowhead = 464;
    public static final int lineEndArrowhead = 465;
    public static final int lineStartArrowWidth = 466;
    public static final int lineStartArrowLength = 467;
    public static final int lineEndArrowWidth = 468;
    public static final int lineEndArrowLength = 469;

    /**
     * Creates an empty Shape, fills it through the other mapShape and returns it.
     */
    static Shape mapShape (final ShapeContainer shapeContainer, WordDocument doc, int wrapStyle) {
        Shape shape = new Shape ();
        mapShape (shape, shapeContainer, doc, wrapStyle);
        return shape;
    }

    /**
     * The four property objects are attached to the shape before the option loop, so every setter
     * below changes what the shape already holds. Each option case overwrites its field, so when
     * an id occurs twice the last entry wins. The container must have an OfficeDrawing.Shape
     * child, because its flip flags and spid are read without a null check.
     */
    static void mapShape (Shape shape, final ShapeContainer shapeContainer, WordDocument doc, int wrapStyle) {
        StrokeProperties strokeProperties = new StrokeProperties ();
        FillProperties fillProperties = new FillProperties ();
        StyleProperties styleProperties = new StyleProperties ();
        TextBoxProperties textboxProperties = new TextBoxProperties ();
        shape.setStrokeProperties (strokeProperties);
        shape.setFillProperties (fillProperties);
        shape.setStyleProperties (styleProperties);
        shape.setTextBoxProperties (textboxProperties);
        // Zero means the option was not seen; the size is copied to the shape only when both
        // dimensions end up positive.
        long coordSizeWidth = 0;
        long coordSizeHeight = 0;
        // define 8 adj string to hold adj vals read from options
        String[] adjustValues = { "", "", "", "", "", "", "", "" };
        // Counts the adjustment options met rather than marking a position; any nonzero count
        // makes the adjust string be built after the loop, and a repeated adjust id raises the
        // count again while overwriting its slot.
        int adjIndex = 0;

        com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape shapeRecord = shapeContainer
                .FirstChildWithType (com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape.class);
        // Builds the VML flip text: "x" for a horizontal flip, "y" for vertical, "x y" for both;
        // with neither flag no flip is set.
        String rotateAndFlips = "";
        if (shapeRecord.isfFlipH ()) {
            rotateAndFlips = rotateAndFlips + "x";
        }
        if (shapeRecord.isfFlipV ()) {
            if (rotateAndFlips.length () == 0) {
                rotateAndFlips = rotateAndFlips + "y";
            } else {
                rotateAndFlips = rotateAndFlips + " y";
            }
        }
        if (rotateAndFlips.length () > 0) {
            styleProperties.setFlip (rotateAndFlips);
        }

        // Entries whose id has no case below are skipped.
        ArrayList options = shapeContainer.ExtractOptions ();
        shape.setShapeTypeId ("" + shapeRecord.spid);

        for (int i = 0; i < options.size (); i++) {
            OptionEntry fopt = (OptionEntry) options.get (i);
            switch (fopt.pid) {
            case 4: // rotation
                byte[] binaryRep = ByteUtils.GetBytes ((int) fopt.op);
                // signed 16.16
                int fractionalPart = (int) ByteUtils.ToUInt16 (binaryRep, 0); // low order
                // word
                int integralPart = ByteUtils.ToInt16 (binaryRep, 2); // high order word
                // Takes the floor of integral plus fraction, then shifts negatives into 0 to 360.
                // Example: op 0xFFD38000 gives integral -45 and fraction 0x8000, so -45 + 0.5 =
                // -44.5, floored to -45, then 315.
                float rotValue = (float) Math.floor (integralPart + (double) fractionalPart / (double) 65536);
                if (rotValue < 0) {
                    rotValue = rotValue + 360;
                }
                styleProperties.setRotation (rotValue);
                break;
            case 136: // Wrap attribute for Text
                // Op values 1, 3 and 5 all give text direction 2 and value 2 gives 3; any other
                // value leaves the text box's direction as constructed.
                switch ((int) fopt.op) {
                case 1:
                    textboxProperties.setTextDirection (2);
                    break;
                case 2:
                    textboxProperties.setTextDirection (3);
                    break;
                case 3:
                    textboxProperties.setTextDirection (2);
                    break;
                case 5:
                    textboxProperties.setTextDirection (2);
                    break;
                }
                break;
            case 322: // coordinate width
                coordSizeWidth = fopt.op;
                break;
            case 323: // coordinate height
                coordSizeHeight = fopt.op;
                break;
                // adjust 1
            case adjustValue:
                // Slot 0 receives the option value converted by ByteUtils.CastLongToSignedInt,
                // stored as decimal text; the other adjust cases fill slots 1 to 7 the same way.
                adjustValues[0] = "" + ByteUtils.CastLongToSignedInt (fopt.op);
                adjIndex++;
                break;
            // adjust 2
            case adjust2Value:
                adjustValues[1] = "" + ByteUtils.CastLongToSignedInt (fopt.op);
                adjIndex++;
                break;
            // adjust 3
            case adjust3Value:
                adjustValues[2] = "" + ByteUtils.CastLongToSignedInt (fopt.op);
                adjIndex++;
                break;
            // adjust 4
            case adjust4Value:
                adjustValues[3] = "" + ByteUtils.CastLongToSignedInt (fopt.op);
                adjIndex++;
                break;
            // adjust 5
            case adjust5Value:
                adjustValues[4] = "" + ByteUtils.CastLongToSignedInt (fopt.op);
                adjIndex++;
                break;
            // adjust 6
            case adjust6Value:
                adjustValues[5] = "" + ByteUtils.CastLongToSignedInt (fopt.op);
                adjIndex++;
                break;
            // adjust 7
            case adjust7Value:
                adjustValues[6] = "" + ByteUtils.CastLongToSignedInt (fopt.op);
                adjIndex++;
                break;
            // adjust 8
            case adjust8Value:
                adjustValues[7] = "" + ByteUtils.CastLongToSignedInt (fopt.op);
                adjIndex++;
                break;
            case 127: // protection booleans
                ProtectionBooleans fLockGeometry = new ProtectionBooleans (fopt.op);
                break;
            case 383: // geometry booleans
                GeometryBooleans geomBooleans = new GeometryBooleans (fopt.op);
                // The stroke is cleared only when the use flag is set and the line flag is off;
                // option 511 applies the same test, and neither case ever turns stroking back on.
                if (geomBooleans.fUsefLineOK && !geomBooleans.fLineOK) {
                    strokeProperties.setStroked (0);
                }
                break;
            case 384: // fill type
                fillProperties.setFillType (OfficeUtil.getFillType ((int) fopt.op));
                break;
            case 385: // fill color
                // A color whose high byte equals 16 is ignored; otherwise the color is stored and
                // the fill type is forced to 0, overriding an earlier option 384. Example:
                // 0x10FF0000 has high byte 16 and is skipped.
                if (((int) ((fopt.op & 0xFF000000l) >> 24)) != 16) {
                    fillProperties.setFillColor (new RGBColor ((int) fopt.op, 0, false).getColor ());
                    fillProperties.setFillType (0);
                }
                break;
            case 386: // fill opacity
                // Scales the option linearly by 255/65535.5556; op 32768 gives about 127.5.
                fillProperties.setPrimaryColorOpacity ((float) ((255 * fopt.op) / 65535.5556));
                break;
            case 387: // fill back color
                fillProperties.setSecondary_fill_color (new RGBColor ((int) fopt.op, 0, false).getColor ());
                break;
            case 388: // fill back opacity
                fillProperties.setSecondary_color_opacity ((float) ((255 * fopt.op) / 65535.5556));
                break;
            case 448: // stroke color
                RGBColor strokeRgbValue = new RGBColor ((int) fopt.op, 0, false);
                // Unlike the fill colors, the stroke color is stored as "#" followed by
                // RGBColor.toString() rather than getColor().
                strokeProperties.setStrokeColor ("#" + strokeRgbValue.toString ());
                break;
            case 447: // fill style booleans
                FillStyleBooleanProperties fillStyleBooleans = new FillStyleBooleanProperties (fopt.op);
                // Fill is switched off only when the use flag is set and the filled flag is clear;
                // it is never switched on here.
                if (fillStyleBooleans.fUsefFilled && !fillStyleBooleans.fFilled) {
                    fillProperties.setFilled (0);
                }
                break;
            case 511: // line style booleans
                LineStyleBooleans lineStyleBooleans = new LineStyleBooleans (fopt.op);
                if (lineStyleBooleans.fUsefLine && !lineStyleBooleans.fLine) {
                    strokeProperties.setStroked (0);
                }
                break;
            case 459: // line width
                // 1 point = 12700 EMU
                strokeProperties.setWeight (fopt.op / 12700f);
                break;
            case 462: // line dashing
                strokeProperties.setDashPattern (OfficeUtil.getDashStyle (fopt.op));
                break;
            case lineStartArrowhead:
                strokeProperties.setStartArrowHead (OfficeUtil.getArrowStyle ((int) fopt.op));
                break;
            case lineEndArrowhead:
                strokeProperties.setEndArrowHead (OfficeUtil.getArrowStyle ((int) fopt.op));
                break;
            case lineStartArrowWidth:
                strokeProperties.setStartArrowHeadWidth (OfficeUtil.getArrowWidth ((int) fopt.op));
                break;
            case lineStartArrowLength:
                strokeProperties.setStartArrowHeadLength (OfficeUtil.getArrowLength ((int) fopt.op));
                break;
            case lineEndArrowWidth:
                strokeProperties.setEndArrowHeadWidth (OfficeUtil.getArrowWidth ((int) fopt.op));
                break;
            case lineEndArrowLength:
                strokeProperties.setEndArrowHeadLength (OfficeUtil.getArrowLength ((int) fopt.op));
                break;
            case 1343: // diagram booleans
                DiagramBooleans dgmBooleans = new DiagramBooleans (fopt.op);
                break;
            case 390: // fillBlipData
                // The blip store is looked up in the document's drawing group data each time this
                // option occurs.
                BlipStoreContainer blipStore = doc.OfficeArtContent.DrawingGroupData
                        .FirstChildWithType (BlipStoreContainer.class);
                // The option holds a 1-based index: op 3 selects child 2, while op 0 gives -1 and
                // is skipped like an out-of-range index or an absent store.
                long blipIndex = fopt.op - 1;
                if (blipStore != null && blipIndex >= 0 && blipIndex < blipStore.Children.size ()) {
                    BlipStoreEntry blipEntry = (BlipStoreEntry) blipStore.Children.get ((int) blipIndex);
                    fillProperties.setResourceLocator (new DocResourceInfo (blipEntry, doc, null,
                            fillProperties, 1000, 1000));
                }
                break;
            case 391: // xstrTextureTitle
                // The title comes from the option's complex data, not from its op value.
                fillProperties.setTitle (extractFillTypeNameFromExtendedOptions (fopt.opComplex));
                break;

            case 395: // fill angle
                fillProperties.setGradientAngle (optionEntryToAngle (fopt.op));
                break;
            case 396: // fill focus
                // Example: op 50 gives a focus of 0.5.
                fillProperties.setFocus (fopt.op / 100f);
                break;
            }
        }
        if (coordSizeWidth > 0 && coordSizeHeight > 0) {
            // coordsize only applies for children
            shape.setCoordSizeWidth (coordSizeWidth);
            shape.setCoordSizeHeight (coordSizeHeight);
        }
        if (adjIndex != 0) {
            // generate adjust string
            String adjustStr = adjustValues[0];
            for (int i = 1; i < 8; i++) {
                if (adjustValues[i] != null && adjustValues[i].length () > 0) {
                    adjustStr = adjustStr + "," + adjustValues[i];
                }
            }
            shape.setAdj (adjustStr);
            // The same comma-separated text is passed to both setAdj and addAdjValues.
            shape.addAdjValues (adjustStr);
        }
    }

    /**
     * The container's parent record must be a GroupContainer; mapGroup then reads that group's own
     * first child rather than the container passed in.
     */
    public static Group mapContainer (ShapeContainer container) {
        GroupContainer parent = (GroupContainer) container.getParentRecord ();
        return mapGroup (parent);
    }

    public static Group mapGroup (GroupContainer top) {
        Group group = new Group ();
        // The group's first child must be a ShapeContainer whose first child is a
        // GroupShapeRecord; either cast fails otherwise.
        ShapeContainer sc = (ShapeContainer) top.Children.get (0);
        GroupShapeRecord groupShapeRecord = (GroupShapeRecord) sc.Children.get (0);
        // The group's coordinate space is the GroupShapeRecord bounds, with the origin from its
        // location and the size from its width and height.
        group.setCoordSizeWidth ((float) groupShapeRecord.rcgBounds.getWidth ());
        group.setCoordSizeHeight ((float) groupShapeRecord.rcgBounds.getHeight ());
        group.setCoordOrgLeft (groupShapeRecord.rcgBounds.getLocation ().x);
        group.setCoordOrgTop (groupShapeRecord.rcgBounds.getLocation ().y);
        group.setFillProperties (new FillProperties ());
        group.setStrokeProperties (new StrokeProperties ());
        group.setStyleProperties (new StyleProperties ());
        group.setTextBoxProperties (new TextBoxProperties ());

        ArrayList options = sc.ExtractOptions ();
        com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape shape = null;
        PlacementSetting placementSetting = null;
        // Placement values come from the options of the same container that describes the group
        // itself.
        placementSetting = DocUtil.mapPlacementSettings (options);
        // -1 means the placement value is not set
        if (placementSetting.Pos_Hor_value != -1) {
            group.getStyleProperties ().sethAlign (placementSetting.Pos_Hor_value);
        }
        if (placementSetting.Pos_Hor_rel != -1) {
            group.getStyleProperties ().sethAlignRel (placementSetting.Pos_Hor_rel);
        }
        if (placementSetting.Pos_Ver_value != -1) {
            group.getStyleProperties ().setvAlign (placementSetting.Pos_Ver_value);
        }
        if (placementSetting.Pos_Ver_rel != -1) {
            group.getStyleProperties ().setvAlignRel (placementSetting.Pos_Ver_rel);
        }
        // Style position and size are the same bounds divided by 20; for example, an x of 1440
        // gives a left of 72.
        group.getStyleProperties ().setLeft (groupShapeRecord.rcgBounds.x / 20);
        group.getStyleProperties ().setTop (groupShapeRecord.rcgBounds.y / 20);
        group.getStyleProperties ().setWidth (groupShapeRecord.rcgBounds.width / 20);
        group.getStyleProperties ().setHeight (groupShapeRecord.rcgBounds.height / 20);
        // Unlike in mapShape, the shape record may be absent here; each flag test checks for null,
        // and then no flip is set.
        shape = sc
                                    .FirstChildWithType (com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape.class);
        String rotateAndFlips = "";
        if (shape != null && shape.isfFlipH ()) {
            rotateAndFlips = rotateAndFlips + "x";
        }
        if (shape != null && shape.isfFlipV ()) {
            if (rotateAndFlips.length () == 0) {
                rotateAndFlips = rotateAndFlips + "y";
            } else {
                rotateAndFlips = rotateAndFlips + " y";
            }
        }

        if (rotateAndFlips.length () > 0) {
            group.getStyleProperties ().setFlip (rotateAndFlips);
        }
        return group;
    }

    /**
     * Reads only the even-indexed bytes of the array and stops at the first byte that is zero or
     * negative, so only values 1 to 127 become characters. Example: bytes 0x41, 0, 0x42, 0, 0, 0
     * give "AB".
     */
    private static String extractFillTypeNameFromExtendedOptions (byte[] arr) {
        String retVal = "";
        for (int i = 0; i < arr.length; i += 2) {
            if (arr[i] <= 0) {
                break;
            }
            retVal += (char) arr[i];
        }
        return retVal;
    }

    /**
     * Splits op into four bytes from lowest to highest and pairs them into a low 16-bit fraction
     * and a high 16-bit whole part. It returns the whole part as a signed value, and a zero whole
     * part yields 0 whatever the fraction; for example, op 0x00008000 returns 0.
     */
    private static int optionEntryToAngle (long op) {
        int deg = 0;
        long b1 = op & 0xFF;
        op = op >> 8;
        long b2 = op & 0xFF;
        op = op >> 8;
        long b3 = op & 0xFF;
        op = op >> 8;
        long b4 = op;

        // fixed-point representation
        int fraction = (int) (b1 + (b2 << 8));
        int wholeNumber = (int) (b3 + (b4 << 8));

        // The whole part is read as a signed 16-bit value, e.g. 0xFFD3 gives -45 and 0x002D gives
        // 45; the fraction is dropped.
        if (wholeNumber != 0)
            deg = (short) wholeNumber;
        else if (fraction != 0)
            deg = 0;

        return deg;
    }

    /**
     * Turns the option's complex data into a space-separated list of 32-bit integers.
     */
    private static String getWrapCoords (OptionEntry opref) {
        ByteArrayInputStream bas = new ByteArrayInputStream (opref.opComplex);
        ArrayList list = new ArrayList ();
        // skip the 6-byte header
        byte[] buffer = new byte[6];
        // The first six bytes are read and discarded; every remaining group of four bytes becomes
        // one ByteUtils.ToInt32 value.
        bas.read (buffer, 0, buffer.length);
        while (bas.available () > 0) {
            // A fresh zeroed buffer on each pass means a final group shorter than four bytes is
            // padded with zeros.
            buffer = new byte[4];
            try {
                bas.read (buffer);
            } catch (IOException e) {
            }
            list.add (ByteUtils.ToInt32 (buffer, 0));
        }
        StringBuffer sb = new StringBuffer ();
        for (int i = 0; i < list.size (); i++) {
            sb.append (list.get (i).toString ());
            sb.append (" ");
        }
        // The trim removes the space appended after the last value; with no values the result is
        // empty.
        return sb.toString ().trim ();
    }
}
