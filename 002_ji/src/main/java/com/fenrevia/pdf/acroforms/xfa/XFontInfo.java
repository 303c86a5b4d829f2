/*
 * Holds the font attributes of an XFA text element: typeface, size in points, a weight code, a
 * posture code and a colour. Fields left unset are Courier, 10, 0, 0 and black.
 * getFontInfoFromNode fills an instance from a font node's attributes and its fill colour.
 */
package com.fenrevia.pdf.acroforms.xfa;

import org.jpedal.color.PdfColor;
import org.w3c.dom.Node;

public class XFontInfo {

    private String typeFace = "Courier";
    private int size = 10;
    private int weight;
    private int posture;
    private PdfColor color = new PdfColor(0, 0, 0);

    /**
     * Posture and colour keep their defaults of 0 and black.
     */
    public XFontInfo(String typeFace, int size, int weight) {
        this.typeFace = typeFace;
        this.size = size;
        this.weight = weight;
    }

    public XFontInfo(String typeFace, int size, int weight, int posture, PdfColor color) {
        this.typeFace = typeFace;
        this.size = size;
        this.weight = weight;
        this.color = color;
        this.posture =  posture;
    }


    /**
     * Every field keeps its default; the two assignments only restate the zero values.
     */
    public XFontInfo() {
        weight = 0;
        posture = 0;
    }

    public String getTypeFace() {
        return typeFace;
    }

    /**
     * Single quotes are stripped, so 'Arial' becomes Arial. The constructors store the name
     * unchanged.
     */
    public void setTypeFace(String typeFace) {
        this.typeFace = typeFace.replaceAll("'", "");
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getPosture() { return posture; }

    public PdfColor getColor() {
        return color;
    }

    public void setColor(PdfColor color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return "XFontInfo{" +
                "typeFace=" + typeFace +
                ", size=" + size +
                ", weight=" + weight +
                ", posture=" + posture +
                ", color=" + color +
                '}';
    }

    /**
     * Unknown attributes are ignored. Size is converted to points and truncated by the int cast,
     * so 10.6 points becomes 10, whereas XFAStyle rounds. Only bold sets weight 1 and only italic
     * sets posture 2; any other value keeps 0.
     */
    public static XFontInfo getFontInfoFromNode(Node node) {
        XFontInfo fontInfo = new XFontInfo();
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            String itemName = node.getAttributes().item(i).getNodeName();
            String itemValue = node.getAttributes().item(i).getNodeValue();
            switch (itemName) {
                case "typeface":
                    fontInfo.setTypeFace(itemValue);
                    break;
                case "size":
                    fontInfo.size = (int) XFAUtils.convertToPoints(itemValue);
                    break;

                case "weight":
                    switch (itemValue) {
                        case "bold":
                            fontInfo.weight = 1;
                            break;
                    }
                    break;
                case "posture":
                    switch (itemValue) {
                        case "italic":
                            fontInfo.posture = 2;
                            break;
                    }
                    break;
            }
        }

        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node fChild = node.getChildNodes().item(i);
            switch (fChild.getNodeName()) {
                // Within a fill child, each color child's value attribute is read as
                // red,green,blue integers, so 255,0,0 gives PdfColor(255, 0, 0).
                case "fill":
                    for (int j = 0; j < fChild.getChildNodes().getLength(); j++) {
                        Node fc = fChild.getChildNodes().item(j);
                        switch (fc.getNodeName()) {
                            case "color":
                                for (int k = 0; k < fc.getAttributes().getLength(); k++) {
                                    String attName = fc.getAttributes().item(k).getNodeName();
                                    String attValue = fc.getAttributes().item(k).getNodeValue();
                                    switch (attName) {
                                        case "value":
                                            String[] parts = attValue.split(",");
                                            fontInfo.color = new PdfColor(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                                            break;
                                    }
                                }
                        }
                    }
            }
        }

        return fontInfo;
    }
}
