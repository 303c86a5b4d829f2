// Stand-in for JPedal's FormAppearanceObject (org.jpedal.objects.raw), which OpenViewerFX
// 7.12.28 does not hold: a form object that carries what is needed to draw one appearance
// (normal/rollover, on/off) of an XFA widget: its subtype, size, border stroke and check button
// shape and mark.
package org.jpedal.objects.raw;

public class FormAppearanceObject extends FormObject {

    private int subtype;
    private int width, height;
    private int borderStroke;
    private int checkButtonShapeType, checkButtonMarkType;
    private boolean rollover;
    private float[] background;

    public FormAppearanceObject(final String ref) {
        super(ref);
    }

    /**
     * Keeps the background colour (BG) itself, which FormObject does not hold; other keys go to
     * FormObject.
     */
    @Override
    public void setFloatArray(final int id, final float[] value) {
        if (id == PdfDictionary.BG) {
            background = value;
        } else {
            super.setFloatArray(id, value);
        }
    }

    @Override
    public float[] getFloatArray(final int id) {
        return id == PdfDictionary.BG ? background : super.getFloatArray(id);
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(final int subtype) {
        this.subtype = subtype;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public int getBorderStroke() {
        return borderStroke;
    }

    public void setBorderStroke(final int borderStroke) {
        this.borderStroke = borderStroke;
    }

    public int getXfaCheckButtonShapeType() {
        return checkButtonShapeType;
    }

    public void setXfaCheckButtonShapeType(final int shapeType) {
        this.checkButtonShapeType = shapeType;
    }

    public int getXFACheckButtonMarkType() {
        return checkButtonMarkType;
    }

    public void setXFACheckButtonMarkType(final int markType) {
        this.checkButtonMarkType = markType;
    }

    public boolean isRollover() {
        return rollover;
    }

    public void setRollover(final boolean rollover) {
        this.rollover = rollover;
    }
}
