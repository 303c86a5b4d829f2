/*
 * Finds the file path of a font by name for annotation printing. The font finder is created on the
 * first lookup and reused. A lookup that fails with ViewoneInvalidFontException is logged under
 * the parent id, and the lookup then gives null.
 */
package ji.printer.annotations;

import ji.filter.ViewoneInvalidFontException;
import ji.fontfinder.FontFinderFactory;
import ji.fontfinder.jiFontFinder;

import valritor.logging.jiLogManager;

public class AnnotationFontFinderHelper {
    private String parentId;
    private jiFontFinder fontFinder;

    public AnnotationFontFinderHelper(String parentId) {
        this.parentId = parentId;
    }

    private void setup() {
        fontFinder = FontFinderFactory.get(parentId, null, null);
    }

    public String getParentId() {
        return parentId;
    }

    public String getFontLocation(String name) {
        String fontFile = null;

        // Lazy creation means building the helper does no font-finder work, and every later lookup
        // reuses the same finder.
        if(fontFinder == null)
            setup();

        try {
            fontFile = fontFinder.getExactFontPath(name, true, false, null);
        } catch(ViewoneInvalidFontException e) {
            jiLogManager.logText(parentId, "Font finder failed to find the following font :" + name);
        }

        return fontFile;
    }
}
