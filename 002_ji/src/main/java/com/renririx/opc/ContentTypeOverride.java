package com.renririx.opc;

/**
 * One Override entry of [Content_Types].xml: a part name and its content type.
 */
public class ContentTypeOverride
{
    private String partName;
    private String contentType;

    /**
     * Both values are stored as given; the part name is not checked or normalised.
     */
    public ContentTypeOverride(String partName, String contentType)
    {
        this.partName = partName;
        this.contentType = contentType;
    }

    public String getPartName()
    {
        return partName;
    }

    public String getContentType()
    {
        return contentType;
    }
}
