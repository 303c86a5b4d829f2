/*
 * Records a floating graphic object together with the character index and x position where it was
 * inserted.
 */
package com.renririx.ooxml.layoutengine.text;

import com.renririx.ooxml.flowmodel.GraphicObject;

public class FloatingPosition {
    public int charPosition = -1;
    public GraphicObject obj = null;

    public float insertionX = -1;

    public FloatingPosition(int index, GraphicObject content, float x) {
        charPosition = index;
        obj = content;
        insertionX = x;
    }
}
