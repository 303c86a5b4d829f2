package com.fenrevia.pdf.acroforms.xfa.objects;

import java.util.Map;

import com.fenrevia.pdf.acroforms.xfa.XBox;
import com.fenrevia.pdf.acroforms.xfa.XFAFormStream;
import com.fenrevia.pdf.acroforms.xfa.XFAPageContent;
import com.fenrevia.pdf.acroforms.xfa.XFontInfo;

import org.jpedal.color.PdfColor;
import org.jpedal.fonts.PdfFont;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.MKObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.parser.PdfStreamDecoder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The form object (widget) of one XFA field of a laid out page: type from its ui, name, value,
 * rectangle in PDF page space, font, background and the check button and border styles that the
 * appearances are drawn with.
 */
public class XFAField extends FormObject {

    /** Check button shapes. */
    public static final int SHAPE_SQUARE = 0, SHAPE_ROUND = 1;
    /** Check button marks. */
    public static final int MARK_CHECK = 0, MARK_CIRCLE = 1, MARK_CROSS = 2, MARK_DIAMOND = 3, MARK_SQUARE = 4, MARK_STAR = 5;
    /** Border strokes (edge stroke attribute). */
    public static final int STROKE_SOLID = 0, STROKE_DASHED = 1, STROKE_DOTTED = 2, STROKE_LOWERED = 3, STROKE_RAISED = 4,
            STROKE_ETCHED = 5, STROKE_EMBOSSED = 6, STROKE_NONE = -1;

    private final Node fieldNode;
    private final XFAPageContent pageContent;
    private int checkButtonShape = SHAPE_SQUARE;
    private int checkButtonMarkType = MARK_CHECK;
    private int borderStroke = STROKE_SOLID;

    /**
     * @param ref          object reference ("n g R"), or null for a field that has none in the file
     * @param fieldNode    the field element of the template
     * @param pageAreaNode the pageArea of the page the field is on
     * @param pageNumber   the page, from 1
     * @param parent       the parent form object, or null
     * @param pageContent  the page's laid out content
     * @param decoder      unused here: the field's font is taken by name
     * @param fontCache    unused here
     */
    public XFAField(final String ref, final Node fieldNode, final Node pageAreaNode, final int pageNumber, final PdfObject parent,
                    final PdfObjectReader currentPdfFile, final XFAPageContent pageContent, final PdfStreamDecoder decoder,
                    final Map<String, PdfFont> fontCache) {
        // A null ref becomes an empty reference string, so a field with no object in the file
        // still gets a form object.
        super(ref == null ? "" : ref);
        this.fieldNode = fieldNode;
        this.pageContent = pageContent;
        if (parent != null) {
            // Only the parent's reference string is kept, not the parent object.
            setParent(parent.getObjectRefAsString());
        }
        setPageNumber(pageNumber);

        final XBox box = new XBox(fieldNode);
        final String name = XBox.getCustomName(fieldNode);
        // The name goes into both the field name and T; with no name, neither is set.
        if (name != null) {
            setFieldName(name);
            setTextStreamValue(PdfDictionary.T, name);
        }
        setConstant(PdfDictionary.Subtype, PdfDictionary.Widget);

        // rectangle in PDF space (origin bottom left)
        final double[] xywh;
        // Fields for which isPageAreaFamily holds, or that carry custom coordinates, are placed
        // against pageAreaNode; all others use the box's own x, y, w and h.
        if (XBox.isPageAreaFamily(fieldNode) || XBox.getCustomCoords(fieldNode) != null) {
            xywh = XFAFormStream.getDynamicCoordsBottom(fieldNode, pageAreaNode);
        } else {
            xywh = box.getXYWH();
        }
        // Rect holds two corners, not a size: x 10, y 700, w 100, h 20 gives [10, 700, 110, 720].
        setFloatArray(PdfDictionary.Rect, new float[]{(float) xywh[0], (float) xywh[1], (float) (xywh[0] + xywh[2]), (float) (xywh[1] + xywh[3])});

        readUi(box);
        readValue();
        readBorder();

        final XFontInfo fontInfo = box.getFormFontInfo();
        setTextSize(fontInfo.getSize());
        final PdfColor color = fontInfo.getColor();
        // Channels of 0..255 are scaled to 0..1, so (255, 128, 0) gives (1, 0.502, 0).
        setTextColor(new float[]{color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f});
        // Weight 1 sets bold and posture 2 adds italic; any other values leave that part of the
        // style plain.
        int style = fontInfo.getWeight() == 1 ? java.awt.Font.BOLD : java.awt.Font.PLAIN;
        if (fontInfo.getPosture() == 2) {
            style |= java.awt.Font.ITALIC;
        }
        setTextFont(new java.awt.Font(fontInfo.getTypeFace(), style, fontInfo.getSize()));
    }

    /**
     * This returns the first direct child element with that tag, skipping text, comments and
     * deeper descendants. A null parent gives null, so calls can be chained.
     */
    private static Element child(final Node parent, final String name) {
        if (parent == null) {
            return null;
        }
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name)) {
                return (Element) c;
            }
        }
        return null;
    }

    /**
     * This returns the first direct child element of any name, or null for a null parent or when
     * there is none.
     */
    private static Element firstElement(final Node parent) {
        if (parent == null) {
            return null;
        }
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) c;
            }
        }
        return null;
    }

    /** The form type from the ui element. */
    private void readUi(final XBox box) {
        // The first element inside ui decides the type. No ui, an empty ui or an unknown tag gives
        // single-line text.
        final Element ui = firstElement(child(fieldNode, "ui"));
        int type = FormFactory.singlelinetext;
        if (ui != null) {
            switch (ui.getTagName()) {
                case "textEdit":
                    type = box.isContainMultiline() ? FormFactory.multilinetext : FormFactory.singlelinetext;
                    break;
                case "passwordEdit":
                    type = FormFactory.singlelinepassword;
                    break;
                case "choiceList":
                    // An open value of "always" or "multiSelect" gives a list; any other value, or
                    // none, gives a combo box.
                    type = "always".equals(ui.getAttribute("open")) || "multiSelect".equals(ui.getAttribute("open"))
                            ? FormFactory.list : FormFactory.combobox;
                    break;
                case "button":
                    type = FormFactory.pushbutton;
                    break;
                case "signature":
                    type = FormFactory.signature;
                    break;
                case "checkButton":
                    checkButtonShape = "round".equals(ui.getAttribute("shape")) ? SHAPE_ROUND : SHAPE_SQUARE;
                    // The shape is read first because the default mark depends on it.
                    checkButtonMarkType = markType(ui.getAttribute("mark"), checkButtonShape);
                    // buttons in an exclusion group are radio buttons
                    final Node parent = fieldNode.getParentNode();
                    // Only the direct parent is checked, so a check button nested deeper inside an
                    // exclGroup stays a check box.
                    type = parent != null && "exclGroup".equals(parent.getNodeName()) ? FormFactory.radiobutton : FormFactory.checkboxbutton;
                    break;
                default:
                    type = FormFactory.singlelinetext;
                    break;
            }
        }
        setFormType(type);
    }

    private static int markType(final String mark, final int shape) {
        // A missing mark attribute reads as no known mark and takes the default below.
        switch (mark) {
            case "circle":
                return MARK_CIRCLE;
            case "cross":
                return MARK_CROSS;
            case "diamond":
                return MARK_DIAMOND;
            case "square":
                return MARK_SQUARE;
            case "star":
                return MARK_STAR;
            case "check":
                return MARK_CHECK;
            default:
                // the default mark follows the shape: check for square, circle for round
                return shape == SHAPE_ROUND ? MARK_CIRCLE : MARK_CHECK;
        }
    }

    /** The value merged from the data, else the template's own value. */
    private void readValue() {
        // Any non-null merged data wins over the template value, even an empty one.
        String value = XBox.getCustomData(fieldNode);
        if (value == null) {
            final Element valueEle = child(fieldNode, "value");
            final Element content = firstElement(valueEle);
            if (content != null) {
                // getTextContent joins the text of every descendant of the first element in value.
                value = content.getTextContent();
            }
        }
        // With no value, both the value and V stay unset.
        if (value != null) {
            setValue(value);
            setTextStreamValue(PdfDictionary.V, value);
        }
    }

    /** Border stroke and fill colour; the fill goes in MK/BG (white when none is given). */
    private void readBorder() {
        final Element border = child(fieldNode, "border");
        float[] bg = {1, 1, 1};
        if (border != null) {
            // A hidden border stays STROKE_NONE whatever its edge says, but its fill colour is
            // still read.
            if ("hidden".equals(border.getAttribute("presence"))) {
                borderStroke = STROKE_NONE;
            }
            final Element edge = child(border, "edge");
            if (edge != null && borderStroke != STROKE_NONE) {
                if ("hidden".equals(edge.getAttribute("presence"))) {
                    borderStroke = STROKE_NONE;
                } else {
                    // A missing or unknown stroke attribute gives solid.
                    borderStroke = stroke(edge.getAttribute("stroke"));
                }
            }
            final Element color = child(child(border, "fill"), "color");
            if (color != null) {
                // The colour is "r,g,b" in 0..255, so "255,255,0" gives (1, 1, 0). Anything other
                // than three integers keeps white.
                final String[] rgb = color.getAttribute("value").split(",");
                if (rgb.length == 3) {
                    try {
                        bg = new float[]{Integer.parseInt(rgb[0].trim()) / 255f, Integer.parseInt(rgb[1].trim()) / 255f,
                                Integer.parseInt(rgb[2].trim()) / 255f};
                    } catch (final NumberFormatException e) {
                        // keeps white
                    }
                }
            }
        }
        // MK is always set, with a white background when there is no border or fill.
        final MKObject mk = new MKObject(getObjectRefAsString());
        mk.setFloatArray(PdfDictionary.BG, bg);
        setDictionary(PdfDictionary.MK, mk);
    }

    private static int stroke(final String stroke) {
        switch (stroke) {
            case "dashed":
            // The dash-dot variants are drawn as plain dashes.
            case "dashDot":
            case "dashDotDot":
                return STROKE_DASHED;
            case "dotted":
                return STROKE_DOTTED;
            case "lowered":
                return STROKE_LOWERED;
            case "raised":
                return STROKE_RAISED;
            case "etched":
                return STROKE_ETCHED;
            case "embossed":
                return STROKE_EMBOSSED;
            default:
                return STROKE_SOLID;
        }
    }

    /**
     * The form type (FormFactory constants: 2 combo box, 8 radio button, 9 check box, ...).
     */
    public int getSubtype() {
        return getFormType();
    }

    public int getCheckButtonShape() {
        return checkButtonShape;
    }

    public int getCheckButtonMarkType() {
        return checkButtonMarkType;
    }

    public int getBorderStroke() {
        return borderStroke;
    }

    public Node getFieldNode() {
        return fieldNode;
    }

    public XFAPageContent getPageContent() {
        return pageContent;
    }
}
