package ji.awt;

import java.awt.Font;
import java.awt.Label;

/**
 * Provides an AWT version of a Label with Bold text.
 */
public class jiBoldLabel extends Label {

    /**
     * Creates a Label with given text and Alignment.
     * 
     * @param text text to be displayed
     * @param i alignment of label
     * @see java.awt.Label#Label(String text, int alignment)
     */
    public jiBoldLabel(String text, int i) {
        super(text, i);
    }

    @Override
    public void addNotify() {
        // The font is read after addNotify because the label may not have a font before it has a
        // peer.
        super.addNotify();

        Font font = getFont();
        font = new Font(font.getName(), Font.BOLD, font.getSize());
        setFont(font);
    }

}
