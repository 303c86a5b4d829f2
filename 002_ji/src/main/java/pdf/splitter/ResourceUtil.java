package pdf.splitter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSName;
import pdf.cos.COSObject;
import pdf.cos.COSStream;
import pdf.pdmodel.PDResources;
import pdf.pdmodel.font.PDFontFactory;
import pdf.pdmodel.graphics.PDExtendedGraphicsState;
import pdf.pdmodel.graphics.color.PDColorSpaceFactory;
import pdf.pdmodel.graphics.pattern.PDPatternResources;
import pdf.pdmodel.graphics.shading.PDShadingResources;
import pdf.pdmodel.graphics.xobject.PDXObject;

/**
 * Resource dictionary operations for the splitter: a copy that can be pruned without touching the
 * document it came from, and fresh views of one resource category that see virtual objects
 * through.
 */
public final class ResourceUtil
{
    private ResourceUtil()
    {
    }

    /**
     * Copies the resource dictionary and each of its category dictionaries (Font, XObject, ...),
     * so entries can be removed from the copy; the resources themselves are shared.
     */
    public static PDResources copy(PDResources resources)
    {
        COSDictionary source = resources.getCOSDictionary();
        COSDictionary copy = new COSDictionary();
        for (COSName key : source.keySet())
        {
            COSBase value = source.getItem(key);
            COSBase actual = resolve(value);
            // COSStream is a COSDictionary, so it is excluded here. Streams stay shared and their
            // data is not copied.
            if (actual instanceof COSDictionary && !(actual instanceof COSStream))
            {
                // A flat copy of the category dictionary that replaces any reference to it.
                // Removing a name from it leaves the source alone, but the resources it lists stay
                // shared.
                copy.setItem(key, new COSDictionary((COSDictionary)actual));
            }
            else if (value != null)
            {
                // Streams and other values are kept as found, references included. Null entries
                // are dropped.
                copy.setItem(key, value);
            }
        }
        return new PDResources(copy);
    }

    /**
     * @return the XObject dictionary of the resources, or null.
     */
    public static COSDictionary getXObjectCOSDictionary(PDResources resources)
    {
        COSBase xobjects = resolve(resources.getCOSDictionary().getItem(COSName.XOBJECT));
        // Null when the entry is missing or does not resolve to a dictionary.
        return xobjects instanceof COSDictionary ? (COSDictionary)xobjects : null;
    }

    /**
     * Reads one category of the resources afresh from the dictionary.
     *
     * @param resources the resources.
     * @param category e.g. COSName.FONT or COSName.XOBJECT.
     * @param create true to get the PD objects (PDFont, PDXObject, PDColorSpace,
     *            PDExtendedGraphicsState, PDShadingResources, PDPatternResources) where there are
     *            such; false, or for other categories, the COS values.
     * @return resource name to object, in dictionary order; empty when the category is missing.
     * @throws IOException a resource could not be read.
     */
    public static Map<String, Object> getObjects(PDResources resources, COSName category, boolean create) throws IOException
    {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        COSBase dictBase = resolve(resources.getCOSDictionary().getItem(category));
        if (!(dictBase instanceof COSDictionary))
        {
            return result;
        }
        COSDictionary dict = (COSDictionary)dictBase;
        for (COSName name : dict.keySet())
        {
            // Entries that resolve to null are left out, as are those for which create gives null.
            COSBase value = resolve(dict.getItem(name));
            if (value == null)
            {
                continue;
            }
            Object obj = value;
            if (create)
            {
                obj = create(category, value);
            }
            if (obj != null)
            {
                result.put(name.getName(), obj);
            }
        }
        return result;
    }

    private static Object create(COSName category, COSBase value) throws IOException
    {
        if (COSName.XOBJECT.equals(category))
        {
            return PDXObject.createXObject(value);
        }
        if (COSName.COLORSPACE.equals(category))
        {
            return PDColorSpaceFactory.createColorSpace(value);
        }
        // Font, ExtGState, Shading and Pattern objects are built only from dictionaries. Any other
        // value is returned as its COS value.
        if (!(value instanceof COSDictionary))
        {
            return value;
        }
        COSDictionary dict = (COSDictionary)value;
        if (COSName.FONT.equals(category))
        {
            return PDFontFactory.createFont(dict);
        }
        if (COSName.EXT_G_STATE.equals(category))
        {
            return new PDExtendedGraphicsState(dict);
        }
        if (COSName.SHADING.equals(category))
        {
            return PDShadingResources.create(dict);
        }
        if (COSName.PATTERN.equals(category))
        {
            return PDPatternResources.create(dict);
        }
        return value;
    }

    /**
     * Follows virtual objects and indirect references to the object itself.
     */
    public static COSBase resolve(COSBase value)
    {
        while (true)
        {
            // Repeats until neither wrapper is left, since a virtual object may hold a reference
            // and a reference may hold a virtual object. Null comes back as null.
            if (value instanceof VirtualCOSObject)
            {
                value = ((VirtualCOSObject)value).getObject();
            }
            else if (value instanceof COSObject)
            {
                value = ((COSObject)value).getObject();
            }
            else
            {
                return value;
            }
        }
    }
}
