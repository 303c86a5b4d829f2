/*
 * Expands macros in a text by handing it to jiAnnotationParser.parseCustomToolTip with the bound
 * annotation, its parse helper and the annotation's creator id, passing null as the last argument.
 */
package ji.annotate;

import ji.util.MacroSubstitution;

public class AnnotationMacroSubstitution implements MacroSubstitution {

    private ji.annotate.api.jiAnnotationItem annotation;
    private jiAnnotationParseHelper parent;

    public AnnotationMacroSubstitution(ji.annotate.api.jiAnnotationItem annotation, jiAnnotationParseHelper parent) {
        this.annotation = annotation;
        this.parent = parent;
    }

    public String parseInput(String input) {
        return jiAnnotationParser.parseCustomToolTip( annotation , input , parent, annotation.getCreatedId() , null );
    }
}
