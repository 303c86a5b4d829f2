/*
 * Parses one relationships part, read through a PackageReader, into Relationship objects keyed by
 * Id, and serves lookups by id as well as the full set. The constructor takes the source part's
 * directory from the text before the last "/_rels/" in the path and gives it to each Relationship,
 * so relative targets resolve against it. A missing part or an unreadable root leaves the map
 * empty and getPath null.
 */
package com.renririx.opc;

import com.renririx.xml.XmlElement;

import java.io.InputStream;
import java.util.HashMap;

/**
 * @member                              relationships
 * @member          static  String      NAMESPACE
 * @member          static  String      TAG_RELATIONSHIP
 * @member                  String      path
 * @method  public                      RelationshipManager(PackageReader,String)
 * @method  public          Relationship[]              getValues()
 * @method  public          Relationship                getRelationship(String)
 * @method  public                      String              getPath()
 */

public class RelationshipManager
{
    /**
     * If two elements share an Id, the later one replaces the earlier.
     */
    private final HashMap           relationships          = new HashMap();

    private static final String     NAMESPACE               = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String     TAG_RELATIONSHIP        = "Relationship";

    private String                  path                    = null;

    public RelationshipManager(PackageReader rootReader, String rPath)
    {
        if(rootReader == null)
            throw new NullPointerException("RelationshipManager() constructor(PackageReader,String):  PackageReader is null");

        // An empty or blank path is rejected with the same exception as null.
        if((rPath == null) || (rPath.trim().equals("")))
            throw new NullPointerException("RelationshipManager() constructor(PackageReader,String):  String is null or empty");

        String basePath = "";
        // "word/_rels/document.xml.rels" gives basePath "word". For "_rels/.rels" there is no
        // "/_rels/", and a match at index 0 is also ignored, so basePath stays "" for root
        // relationships.
        if (rPath.lastIndexOf("/_rels/")>0)
            basePath = rPath.substring(0, rPath.lastIndexOf("/_rels/"));

        InputStream payloadInputStream = rootReader.getInputStream(rPath);
        if (payloadInputStream == null)
            return;

        // XML Element
        XmlElement relationshipsXmlElement = XmlElement.getRootElement(payloadInputStream);
        if (relationshipsXmlElement == null)
            return;

        // Relationship Tags
        XmlElement relationshipXmlElements[] = relationshipsXmlElement.getChildren(NAMESPACE, TAG_RELATIONSHIP);
        for (int i = 0; i < relationshipXmlElements.length; i++)
        {
            String id        = relationshipXmlElements[i].getAttribute(null, "Id",    true);
            String type      = relationshipXmlElements[i].getAttribute(null, "Type",  true);
            String target    = relationshipXmlElements[i].getAttribute(null, "Target",true);
            Relationship relationship = new Relationship(id, type, target, basePath);
            relationships.put(id, relationship);
        }
        // Set only after a successful parse, so a null path means nothing was loaded.
        path = rPath;
    }

    public Relationship getRelationship(String id)
    {
        if (!relationships.containsKey(id))
            return (null);

        return ((Relationship)relationships.get(id));
    }

    public Relationship[]       getValues()
    {
        // Returns a new array on each call, in HashMap order, which does not follow the XML order.
        return (Relationship[])relationships.values().toArray(new Relationship[0]);
    }

    public String               getPath()
    {
        return (path);
    }
}
