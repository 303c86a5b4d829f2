package com.renririx.xml;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One element of a parsed XML part, with its attributes, text and children, in document order.
 * Namespaces are compared by URI; a null namespace or a null local name matches any.
 * getChild, getDirectChildren and getSibling look at direct children only; getChildren
 * searches every descendant.
 */
public class XmlElement
{
    /**
     * Empty namespaces are stored as null, so an element without a namespace is matched only by a
     * null ns, which also matches every other namespace.
     */
    private String namespace;
    private String localName;
    private int id;
    private XmlElement parent;
    private XmlElement next;
    private final ArrayList<XmlElement> children = new ArrayList<XmlElement>();
    private final ArrayList<String[]> attributes = new ArrayList<String[]>();
    private final StringBuilder text = new StringBuilder();

    private static final XmlElement[] NONE = new XmlElement[0];

    private XmlElement(String namespace, String localName, XmlElement parent)
    {
        // SAX reports "no namespace" as an empty URI; keeping null instead makes getNamespace()
        // and matches() treat both alike.
        this.namespace = (namespace == null || namespace.length() == 0) ? null : namespace;
        this.localName = localName;
        this.parent = parent;
    }

    /**
     * Parses the stream and returns its document element, or null when the stream is null or
     * does not hold well-formed XML.
     */
    public static XmlElement getRootElement(InputStream in)
    {
        if (in == null)
            return null;
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill uri and local name; without it local may
            // come empty and startElement falls back to splitting qName.
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            // Each feature the parser does not know throws; the catch lets the parse go on with
            // the parser's own defaults.
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (Exception e)
            {
                // the parser lacks these features; it then reads no external entities anyway
            }
            SAXParser parser = factory.newSAXParser();
            Builder builder = new Builder();
            parser.parse(new InputSource(in), builder);
            // Null if the handler never saw a start tag.
            return builder.root;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The element's position in document order within its parsed part, counting from 1. */
    public int getId()
    {
        return id;
    }

    public String getLocalName()
    {
        return localName;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public XmlElement getParent()
    {
        return parent;
    }

    public boolean hasChildren()
    {
        return !children.isEmpty();
    }

    /**
     * A null ns or null name matches anything; a non-null ns has to equal the stored URI exactly,
     * so "" never matches.
     */
    private boolean matches(String ns, String name)
    {
        if (ns != null && !ns.equals(namespace))
            return false;
        return name == null || name.equals(localName);
    }

    /** First direct child with the given namespace and local name, or null. */
    public XmlElement getChild(String ns, String name)
    {
        for (int i = 0; i < children.size(); i++)
        {
            XmlElement child = children.get(i);
            if (child.matches(ns, name))
                return child;
        }
        return null;
    }

    /** The next sibling after this element with the given namespace and local name, or null. */
    public XmlElement getSibling(String ns, String name)
    {
        // The next links are set only by Builder, so this walks the later children of the same
        // parent.
        for (XmlElement e = next; e != null; e = e.next)
        {
            if (e.matches(ns, name))
                return e;
        }
        return null;
    }

    /** All direct children that match, in document order; never null. */
    public XmlElement[] getDirectChildren(String ns, String name)
    {
        ArrayList<XmlElement> found = new ArrayList<XmlElement>();
        for (int i = 0; i < children.size(); i++)
        {
            XmlElement child = children.get(i);
            if (child.matches(ns, name))
                found.add(child);
        }
        // The empty result is one shared zero-length array.
        return found.isEmpty() ? NONE : found.toArray(new XmlElement[found.size()]);
    }

    /** All descendants that match, in document order; never null. */
    public XmlElement[] getChildren(String ns, String name)
    {
        ArrayList<XmlElement> found = new ArrayList<XmlElement>();
        collect(ns, name, found);
        return found.isEmpty() ? NONE : found.toArray(new XmlElement[found.size()]);
    }

    /**
     * Pre-order: a matching child comes before its own matching descendants. Recursion goes as
     * deep as the element nesting.
     */
    private void collect(String ns, String name, ArrayList<XmlElement> found)
    {
        for (int i = 0; i < children.size(); i++)
        {
            XmlElement child = children.get(i);
            if (child.matches(ns, name))
                found.add(child);
            child.collect(ns, name, found);
        }
    }

    /**
     * An attribute without a prefix counts as being in its element's namespace; a null ns
     * matches an attribute of any namespace. A name with a prefix ("r:id") is compared with the
     * attribute's name as written.
     */
    private String[] findAttribute(String ns, String name)
    {
        if (name == null)
            return null;
        String[] loose = null;
        // A colon at index 0 does not count as a prefix.
        boolean qualified = name.indexOf(':') > 0;
        for (int i = 0; i < attributes.size(); i++)
        {
            // Each entry is {namespace or null, local name, value, qualified name as written}.
            String[] a = attributes.get(i);
            if (qualified)
            {
                // a prefixed name such as "r:id" is matched against the name as written
                if (name.equals(a[3]))
                    return a;
                continue;
            }
            if (!name.equals(a[1]))
                continue;
            // An exact namespace match wins at once, even over an unprefixed attribute seen
            // earlier.
            if (ns == null || ns.equals(a[0]))
                return a;
            // SAX gives unprefixed attributes no namespace, so they stand in for the element's
            // namespace only when nothing matches exactly.
            if (a[0] == null && ns.equals(namespace))
                loose = a;
        }
        return loose;
    }

    /** The names of all the element's attributes, in document order. */
    public ArrayList<String> getAllAttributes()
    {
        ArrayList<String> names = new ArrayList<String>();
        for (String[] a : attributes)
            names.add(a[1]);
        return names;
    }

    public boolean hasAttribute(String ns, String name)
    {
        return findAttribute(ns, name) != null;
    }

    /** The attribute's value, trimmed when trim is set, or null when the element lacks it. */
    public String getAttribute(String ns, String name, boolean trim)
    {
        String[] a = findAttribute(ns, name);
        if (a == null)
            return null;
        return trim ? a[2].trim() : a[2];
    }

    public int getIntAttribute(String ns, String name, int defaultValue)
    {
        // Values outside the int range keep their low 32 bits, e.g. 4294967297 gives 1.
        return (int)getLongAttribute(ns, name, defaultValue);
    }

    public long getLongAttribute(String ns, String name, long defaultValue)
    {
        String value = getAttribute(ns, name, true);
        if (value == null || value.length() == 0)
            return defaultValue;
        try
        {
            // A leading "+" is dropped before parsing.
            return Long.parseLong(value.startsWith("+") ? value.substring(1) : value);
        }
        catch (NumberFormatException e)
        {
            try
            {
                // Decimal forms are truncated toward zero: "12.7" gives 12, "-12.7" gives -12,
                // "NaN" gives 0, and "1e30" gives Long.MAX_VALUE.
                return (long)Double.parseDouble(value);
            }
            catch (NumberFormatException e2)
            {
                return defaultValue;
            }
        }
    }

    public float getFloatAttribute(String ns, String name, float defaultValue)
    {
        String value = getAttribute(ns, name, true);
        if (value == null || value.length() == 0)
            return defaultValue;
        try
        {
            // "NaN" and "Infinity" parse and are returned, not the default.
            return Float.parseFloat(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /** "1", "true", "t", "on" are true, "0", "false", "f", "off" false; anything else the default. */
    public boolean getBooleanAttribute(String ns, String name, boolean defaultValue)
    {
        String value = getAttribute(ns, name, true);
        // An empty value matches none of the words below and so gives the default.
        if (value == null)
            return defaultValue;
        if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("on"))
            return true;
        if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("f") || value.equalsIgnoreCase("off"))
            return false;
        return defaultValue;
    }

    /** The text of this element and its descendants in document order, trimmed when trim is set. */
    public String getText(boolean trim)
    {
        StringBuilder sb = new StringBuilder();
        appendText(sb);
        return trim ? sb.toString().trim() : sb.toString();
    }

    private void appendText(StringBuilder sb)
    {
        // text and children are kept apart, so the element's own text comes first
        sb.append(text);
        // So for <a>x<b>y</b>z</a> the text is "xzy", and whitespace between children counts as
        // the parent's text.
        for (int i = 0; i < children.size(); i++)
            children.get(i).appendText(sb);
    }

    private static class Builder extends DefaultHandler
    {
        XmlElement root;
        XmlElement current;
        int count;

        public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException
        {
            // Parsers that report no local name leave it to be cut from the qualified name: "w:p"
            // becomes "p".
            if (local == null || local.length() == 0)
            {
                int colon = qName.indexOf(':');
                local = colon >= 0 ? qName.substring(colon + 1) : qName;
            }
            XmlElement e = new XmlElement(uri, local, current);
            // Ids follow start-tag order for this parse only: the root is 1, its first child 2.
            e.id = ++count;
            for (int i = 0; i < atts.getLength(); i++)
            {
                String ans = atts.getURI(i);
                String aname = atts.getLocalName(i);
                String qname = atts.getQName(i);
                if (aname == null || aname.length() == 0)
                {
                    aname = atts.getQName(i);
                    int colon = aname.indexOf(':');
                    if (colon >= 0)
                        aname = aname.substring(colon + 1);
                }
                // Empty attribute URIs become null as for elements, which findAttribute relies on
                // to spot unprefixed attributes.
                e.attributes.add(new String[] { (ans == null || ans.length() == 0) ? null : ans, aname, atts.getValue(i), qname });
            }
            if (current == null)
                root = e;
            else
            {
                // The previous last child is linked to the new one before the add, so getSibling
                // sees children in document order.
                if (!current.children.isEmpty())
                    current.children.get(current.children.size() - 1).next = e;
                current.children.add(e);
            }
            // Until its end tag the new element receives the text and children that follow;
            // endElement steps back to the parent.
            current = e;
        }

        public void endElement(String uri, String local, String qName)
        {
            if (current != null)
                current = current.parent;
        }

        public void characters(char[] ch, int start, int length)
        {
            // Text outside the root element is dropped. One text run may come in several calls;
            // appending joins them.
            if (current != null)
                current.text.append(ch, start, length);
        }
    }
}
