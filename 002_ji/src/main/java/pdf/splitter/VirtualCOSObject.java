package pdf.splitter;

import pdf.cos.COSBase;
import pdf.cos.COSInteger;
import pdf.cos.COSNull;
import pdf.cos.ICOSVisitor;
import pdf.exceptions.COSVisitorException;

/**
 * Stands in for an indirect reference of a resource (image, font, ...) that pages may share. It
 * keeps the original object number, the resource type and how often it is used, so that a
 * COSWriterPartial can write the resource once under its own name.
 */
public class VirtualCOSObject extends COSBase
{
    private final COSBase object;
    private final COSInteger objectNumber;
    private final COSInteger generationNumber;
    private final String type;
    /**
     * Starts at 1, counting the use that created this object.
     */
    private int useCount = 1;

    /**
     * @param object the reference (or object) that this one stands in for.
     * @param objectNumber the original object number, 0 when none is known.
     * @param generationNumber the original generation number.
     * @param type the resource type, e.g. "image" or "font"; may be null.
     */
    public VirtualCOSObject(COSBase object, long objectNumber, long generationNumber, String type)
    {
        this.object = object;
        this.objectNumber = COSInteger.get(objectNumber);
        this.generationNumber = COSInteger.get(generationNumber);
        this.type = type;
    }

    /**
     * @return the reference or object this one stands in for.
     */
    public COSBase getObject()
    {
        return object;
    }

    public COSInteger getObjectNumber()
    {
        return objectNumber;
    }

    public COSInteger getGenerationNumber()
    {
        return generationNumber;
    }

    public String getType()
    {
        return type;
    }

    public int getUseCount()
    {
        return useCount;
    }

    public void setUseCount(int useCount)
    {
        this.useCount = useCount;
    }

    /**
     * @return the name under which the resource is stored apart from the page, e.g.
     *         "font_12_0".
     */
    public String getResourceKey()
    {
        // An unknown type becomes "object", e.g. null, 7 and 0 give "object_7_0".
        return (type == null ? "object" : type) + "_" + objectNumber.longValue() + "_" + generationNumber.longValue();
    }

    /**
     * Visitors other than COSWriterPartial see the object that this one stands in for.
     */
    @Override
    public Object accept(ICOSVisitor visitor) throws COSVisitorException
    {
        // A missing object is visited as COSNull, so visitors always get an object to write.
        return (object == null ? COSNull.NULL : object).accept(visitor);
    }

    @Override
    public String toString()
    {
        return "VirtualCOSObject{" + getResourceKey() + ", uses=" + useCount + "}";
    }
}
