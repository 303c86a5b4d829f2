/*
 * Keeps preset shape geometry definitions in one static map, keyed by each definition element's
 * local name. The map is filled once, when the class loads, from the presetShapeDefinitions.xml
 * resource next to the class. After that, getPresetShape only reads from it.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * represent PresetShapesManager
 */
public class PresetShapesManager
{
    private static HashMap presetShapes = new HashMap();
    
    /**
     * Any failure while loading is swallowed, leaving the map empty or partly filled, so affected
     * lookups return null.
     */
    static
    {
        try
        {
            init();
        }
        catch(Exception e){}
    }
    
    private static void init()
    {
        InputStream sourceStream = null;
        try
        {
            sourceStream = PresetShapesManager.class.getResourceAsStream("presetShapeDefinitions.xml");
            // A missing resource or an unreadable root ends loading quietly with an empty map.
            if (sourceStream == null)
                return;
            XmlElement presetshapes = XmlElement.getRootElement(sourceStream);
            if(presetshapes == null)
                return;
            XmlElement[] children = presetshapes.getDirectChildren(null, null);
            for (int i = 0; i < children.length; i ++)
            {
                if (children[i] == null)
                    continue;
                // If two definitions share a local name, the first one read is kept.
                if (!PresetShapesManager.presetShapes.containsKey(children[i].getLocalName()))
                {
                    XmlElement ddeShape = children[i]; 
                    PresetShapesManager.presetShapes.put(children[i].getLocalName(), ddeShape);
                }
            }
        }
        finally
        {
            // The stream is closed whether or not parsing succeeded, and a failure to close is
            // ignored.
            try
            {
                if (sourceStream != null)
                    sourceStream.close();
            }   
            catch(IOException e)
            {                
            }
        }
        
    }
    /**
     * get Preset Shape
     * @param shapeType 
     * @return definition of shape as XmlElement or null if no definition found
     */
    public static XmlElement getPresetShape(String shapeType)
    {
        try
        {
            // Unknown names, including null, give null.
            if(!presetShapes.containsKey(shapeType))
                return null;
            return (XmlElement)presetShapes.get(shapeType);
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
