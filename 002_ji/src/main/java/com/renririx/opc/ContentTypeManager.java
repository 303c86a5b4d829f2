/*
 * Reads the package's content-types part through a PackageReader and keeps each Override element's
 * PartName and ContentType as a ContentTypeOverride in a list, so that getPartNameByType can map a
 * content type back to a part name. All parsing happens in the constructor. If the part is missing
 * or its root element can't be read, the list stays empty and every lookup returns null.
 */
package com.renririx.opc;

import com.renririx.xml.XmlElement;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * @method  public      ContentTypeManager(PackageReader)
 * @method  public      String                              getPartNameByType(String)
 */

public class ContentTypeManager
{
    public static final String NAMESPACE            = "http://schemas.openxmlformats.org/package/2006/content-types";
    public static final String TAG_OVERRIDE         = "Override";
    public static final String ATTRIBUTE_PART_NAME  = "PartName";
    public static final String ATTRIBUTE_CONTENT_TYPE   = "ContentType";
    public static final String PATH                 = "[Content_Types].xml";

    /**
     * Kept in document order, which decides which override a lookup finds first.
     */
    private ArrayList               contentTypeOverrides    = new ArrayList();

    public ContentTypeManager(PackageReader payloadReader)
    {
        String partName;
        String contentType;

        // A null stream means the package has no such part, so the manager holds no overrides.
        InputStream payloadInputStream = payloadReader.getInputStream(PATH);
        if (payloadInputStream == null)
            return;

        // XML Element
        XmlElement contentTypesXmlElement = XmlElement.getRootElement(payloadInputStream);
        if (contentTypesXmlElement == null)
            return;

        // Override Tags
        XmlElement contentTypeOverrideXmlElements[] = contentTypesXmlElement.getChildren(NAMESPACE, TAG_OVERRIDE);
        for (int i = 0; i < contentTypeOverrideXmlElements.length; i++)
        {
            // Both attributes are read without a namespace.
            partName        = contentTypeOverrideXmlElements[i].getAttribute(null, ATTRIBUTE_PART_NAME, true);
            contentType     = contentTypeOverrideXmlElements[i].getAttribute(null, ATTRIBUTE_CONTENT_TYPE, true);

            contentTypeOverrides.add(new ContentTypeOverride(partName, contentType));
        }
    }

    /**
     * Returns the part name of the first override with the given content type, or null.
     */
    public String getPartNameByType(String contentType)
    {
        for (int i = 0; i < contentTypeOverrides.size(); i++)
        {
            ContentTypeOverride contentTypeOverride = (ContentTypeOverride)contentTypeOverrides.get(i);
            // The match is exact and case-sensitive, and the first match wins: with two overrides
            // of the same type, the one listed first in the XML is returned.
            if (contentTypeOverride.getContentType().equals(contentType))
                return (contentTypeOverride.getPartName());
        }

        return (null);
    }
}
