package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

/**
 * represent gradient of path
 */
public class PathGradient implements Cloneable
{
    /**
     * create new PathGradient  with given xml element
     * @param element 
     */
    public PathGradient(XmlElement element)
    {
    }
    /**
     * get clone of this object
     * @return 
     */
    @Override
    public Object clone() 
    {
        PathGradient gradient = null;
        try
        {
            // The class has no fields, so a shallow clone is a complete copy.
            gradient = (PathGradient)super.clone();
        }
        catch( CloneNotSupportedException e ) { }
        // This returns null only if cloning is refused, which cannot happen while the class
        // implements Cloneable.
        return gradient;
    }
}
