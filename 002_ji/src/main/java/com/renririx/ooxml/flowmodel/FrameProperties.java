/*
 * Holds frame position and size properties. The constructor sets every inherited field and both
 * size rules to -1, meaning unset, so values read from a document can be told apart from missing
 * ones. setDefaultValues later replaces each remaining -1 with a default. equals compares a subset
 * of the fields.
 */
package com.renririx.ooxml.flowmodel;

public class FrameProperties extends GraphicObjectProperties{

    public static final int HEIGHT_RULE_EXACT=1;
    public static final int HEIGHT_RULE_AUTO=2;
    public static final int HEIGHT_RULE_AT_LEAST=3;

    public static final int WIDTH_RULE_EXACT=1;
    public static final int WIDTH_RULE_AUTO=2;

    protected int heightRule=-1;
    protected int widthRule=-1;
    


    public FrameProperties(){
        left=-1;
        top=-1;
        width=-1;
        height=-1;
        xOffset=-1;
        yOffset=-1;
        zIndex=-1;
        pos_x=-1;
        pos_y=-1;
        hAlign=-1;
        hAlignRel=-1;
        vAlign=-1;
        vAlignRel=-1;
        insertionX=-1;
        distanceTop=-1;
        distanceBottom=-1;
        distanceLeft=-1;
        distanceRight=-1;
        wrapType=-1;
        layerType=-1;
        position=-1;
    }
        /**
         * Only fields still at -1 change, so this can run after parsing without overwriting values
         * that were read. vAlignRel is resolved from vAlign before vAlign gets its own default.
         * With vAlign still -1 it becomes V_REL_PARAGRAPH, and only a vAlign of exactly 10 gives
         * V_REL_MARGIN. Moving the vAlign default above this step could change the result.
         */
        public void setDefaultValues(){
        if(left==-1)
            left=0;
        if(top==-1)
            top=0;
        if(width==-1)
            width=0;
        if(height==-1)
            height=0;
        if(xOffset==-1)
            xOffset=0;
        if(yOffset==-1)
            yOffset=0;
        if(zIndex==-1)
            zIndex=0;
        if(pos_x==-1)
            pos_x=0;
        if(pos_y==-1)
            pos_y=0;
        if(vAlignRel==-1){
            if(vAlign==10)
                vAlignRel=V_REL_MARGIN;
            else
                vAlignRel=V_REL_PARAGRAPH;
        }
        if(hAlign==-1)
            hAlign=H_ALIGN_ABS;
        if(hAlignRel==-1)
            hAlignRel=H_REL_PAGE;
        if(vAlign==-1)
            vAlign=V_ALIGN_ABS;
        if(insertionX==-1)
            insertionX=0;
        if(distanceTop==-1)
            distanceTop=0;
        if(distanceBottom==-1)
            distanceBottom=0;
        if(distanceLeft==-1)
            distanceLeft=0;
        if(distanceRight==-1)
            distanceRight=0;
        if(wrapType==-1)
            wrapType=WRAP_TYPE_NONE;
        if(layerType==-1)
            layerType=LAYER_TYPE_WITH_TEXT;
        if(position==-1)
            position=POSITION_FLOATING;
        if(heightRule==-1)
            heightRule=HEIGHT_RULE_AUTO;
        if(widthRule==-1)
            widthRule=WIDTH_RULE_AUTO;
    }

    public int getHeightRule() {
        return heightRule;
    }

    public void setHeightRule(int heightRule) {
        this.heightRule = heightRule;
    }

    public int getWidthRule() {
        return widthRule;
    }

    public void setWidthRule(int widthRule) {
        this.widthRule = widthRule;
    }
    
    /**
     * Compares only width, height, wrap type, vertical and horizontal relation, left and top;
     * alignment, offsets, distances, size rules and the rest are ignored. Like Border.equals, it
     * overloads Object.equals, and props must be non-null.
     */
    public boolean equals(FrameProperties props){
        if (width!=props.getWidth()) {
            return false;
        }

        if (height!=props.getHeight()) {
            return false;
        }

        if (wrapType!=props.getWrapType()) {
            return false;
        }

        if (vAlignRel!=props.getVAlignRel()) {
            return false;
        }

        if (hAlignRel!=props.getHAlignRel()) {
            return false;
        }

        if (left!=props.getLeft()) {
            return false;
        }

        if (top!=props.getTop()) {
            return false;
        }

        return true;
        
    }
}
