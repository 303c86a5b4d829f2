/*
 * Extends the Swing style sheet so background colours stored as CSS2 colour values are resolved by
 * CSS2.getColor, while any other background value uses the standard lookup; the constructor
 * creates a CSS2 instance.
 */
package lorvarix.filter.email.pageable;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.CSS;

public class StyleSheet extends javax.swing.text.html.StyleSheet {

    private CSS2 css2;

    public StyleSheet() {
        if (css2 == null) {
            css2 = new CSS2();
        }
    }

    public Color getBackground(AttributeSet a) {
        Color c;

        CSS.Attribute attrName = CSS.Attribute.BACKGROUND_COLOR;
        Object cv = a.getAttribute(attrName);
        if (cv instanceof CSS2.ColorValue) {
            c = CSS2.getColor(a, attrName);
        } else {
            c = super.getBackground(a);

        }
        return c;
    }

}
