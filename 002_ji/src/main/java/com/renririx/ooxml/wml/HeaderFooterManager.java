/*
 * Finds the header and footer parts through the package relationships, parses each into a story,
 * and keeps headers and footers in separate maps keyed by relationship id. Each part gets its own
 * RelationshipManager built from that part's .rels file. Its context also carries this manager,
 * the list manager and one DocProperties instance shared by all parts. getHeader and getFooter are
 * plain lookups into the maps filled by the constructor.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.opc.PackageReader;
import com.renririx.opc.Relationship;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.io.InputStream;
import java.util.HashMap;

public class HeaderFooterManager 
{
	private HashMap<String,WmlStory> headers = new HashMap<String,WmlStory>();
    private HashMap<String,WmlStory> footers = new HashMap<String,WmlStory>();

    /**
     * Built once from the package and handed to every header and footer context.
     */
    private DocProperties docPops;

    /**
     *
     * @param pkg
     * @param themeManager
     * @param styleManager
     * @param listManager
     */
    public HeaderFooterManager(PackageReader pkg, ThemeManager themeManager, StyleManager styleManager, RelationshipManager pkgRelationshipManager,ListManager listManager, RenderingContext rc)
    {
    	docPops = new DocProperties(pkg);

        // Relationship ids become the map keys; relationships of any other type are ignored.
        Relationship[] relMembers = pkgRelationshipManager.getValues();
        for (int i = 0; i < relMembers.length; i++)
        {
            final Relationship r = relMembers[i];

            String storyId = r.getId();
            String type = r.getType();
            String target = r.getTarget();

            if (type.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/header"))     //$NON-NLS-1$
            {
                // The part's .rels path uses only the last path segment, always under word/_rels.
                // Example: target "header1.xml" gives "word/_rels/header1.xml.rels".
                String[] targetParts = target.split("/");
                String targetFileName = targetParts[targetParts.length - 1];
                String relFileName = "word/_rels/" + targetFileName + ".rels";        //$NON-NLS-1$
                RelationshipManager relationshipManager = new RelationshipManager(pkg,relFileName);
                // getStory can return null, in which case the id still maps to null and getHeader
                // returns null for it.
                WmlStory story = getStory(target,pkg,themeManager,styleManager,relationshipManager,listManager, rc);
                this.headers.put(storyId,story);
            }
            else if (type.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer"))     //$NON-NLS-1$
            {
                String[] targetParts = target.split("/");
                String targetFileName = targetParts[targetParts.length - 1];
                String relFileName = "word/_rels/" + targetFileName + ".rels";        //$NON-NLS-1$
                RelationshipManager relationshipManager = new RelationshipManager(pkg,relFileName);
                WmlStory story = getStory(target,pkg,themeManager,styleManager,relationshipManager,listManager, rc);
                this.footers.put(storyId,story);
            }
        }
    }

    /**
     * getStory
     * 
     * @param fileName
     * @param pkg
     * @param themeManager
     * @param styleManager
     * @param relationshipManager
     * @return
     */
    private WmlStory getStory(String fileName, PackageReader pkg, ThemeManager themeManager, StyleManager styleManager, RelationshipManager relationshipManager,ListManager listManager, RenderingContext rc)
    {
        // The relationship target is used unchanged as the package path; a missing or unparsable
        // part yields null instead of a story.
        InputStream storyStream = pkg.getInputStream(fileName);
        if(storyStream==null)
        	return null;
        XmlElement xElement = XmlElement.getRootElement(storyStream);
        if(xElement==null) return null;

        // Passing this manager into the context makes it available to the parsed header or footer
        // content.
        WmlContext wmlContext = new WmlContext(pkg,themeManager,styleManager,
                relationshipManager,
                this,
                listManager,
                null,
                this.docPops, rc);

        WmlStory story = new WmlStory(xElement,wmlContext,null,null);

        // The story is parsed before it is stored, so lookups always receive parsed content.
        story.parse();

        return story;
    }
    
    public WmlStory getHeader(String partId)
    {
        return this.headers.get(partId);
    }

    public WmlStory getFooter(String partId)
    {
        return this.footers.get(partId);
    }
}
