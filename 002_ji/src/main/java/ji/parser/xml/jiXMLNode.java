/*
 * Models one element of an XML tree and resolves path queries against it. Each subclass registers
 * the child tags it accepts, and their classes, through setTagClasses. handleTag and addNode
 * accept only those tags, create or attach the child, and set its parent. Attributes sit in a
 * lazily created string map, and a "dynamic" attribute marks the root with CONTAINS_DYNAMIC.
 * jiXMLPath lookups go through the private getMatchedNode, which walks children by tag and checks
 * attribute or element predicates with match; findOrCreateMatchedNode builds any missing steps.
 * Output goes through toXML, which chains writeOpening, print, writeChildren and writeClosing,
 * with tidy controlling tabs and CRLFs.
 */
package ji.parser.xml;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ji.util.jiCardinality;
import ji.util.jiURLUtils;
import ji.util.jiUtil;

/**
 * Abstract base for all node types. Subclasses need a public no-argument constructor, because
 * make, handleTag and getStructure create nodes with Class.newInstance().
 */
public abstract class jiXMLNode extends Object implements Serializable, XMLNode
{
	private static final boolean DEBUG = false;

	private static final long serialVersionUID = -2516249747437407612L;

	public static final String NAME = "name";

	// search keys
	public static final String ATT_NAME = "[@" + NAME + "]";

	/**
	 * Attribute key behind setNoDuplicateCheck; it is stored as the text "true" or "false".
	 */
	public static final String NO_DUPLICATE_CHECK = "ndc";

	/**
	 * Attribute name that addAttribute treats specially: adding it sets the dynamic flag and marks
	 * the root with CONTAINS_DYNAMIC.
	 */
	public final static String DYNAMIC = "dynamic";

	/**
	 * Set to "true" on the root when a node below it gets the dynamic attribute, or when a dynamic
	 * node is attached with addNode.
	 */
	public final static String CONTAINS_DYNAMIC = "cdyn";

	// attributes
	protected Map<String, String> attributeMap;

	/**
	 * Child tags this node accepts, mapped to the class handleTag instantiates. handleTag and
	 * addNode reject any other tag, and getMatchedNode uses the keys to decide whether a path head
	 * names this node or one of its children.
	 */
	protected Map<String, Class<? extends jiXMLNode>> tagToXMLObjectMap; // map of valid tags

	// list of elements with the same tag
	private jiNodeMap children;

	// members
	private String tagName;

	/**
	 * Copied by make and duplicate; otherwise only read through isMultiple.
	 */
	private boolean multiple;

	/**
	 * Set by addNode and cleared by removeNode(jiXMLPath) and release; getRoot, getPath, delete
	 * and addParentAttribute walk it upward.
	 */
	protected jiXMLNode parent; // outer node

	/**
	 * Kept in escaped form: setText escapes before handing the text to handleText, and getText
	 * unescapes. toXML writes it out unchanged.
	 */
	protected String textData; // the data enclosed by the tag

	/**
	 * When true, print indents with tabs, and writeOpening and toJSON add CRLF line ends.
	 */
	protected boolean tidy; // the flag determining whether pretty printing is done or not

	protected boolean indexed;

	/**
	 * Attribute that getIndex parses; "index" unless a subclass changes it.
	 */
	protected String indexName;

	// set when the dynamic attribute is added to this node
	private boolean dynamic;

	/**
	 * Built once from the "cardinality" attribute on the first getCardinality call. Later
	 * setCardinality calls change the attribute but not this cached object.
	 */
	private jiCardinality cardinality;

	/**
	 * Parentless node tagged "root"; this is the constructor newInstance uses.
	 */
	public jiXMLNode()
	{
		this(null, "root");
	}

	/**
	 * attributeMap stays null until the first attribute is added. The tag map starts empty, so the
	 * node accepts no children until setTagClasses runs.
	 */
	public jiXMLNode(jiXMLNode parent, String tagName)
	{
		this.parent = parent;
		this.tagName = tagName;
		tagToXMLObjectMap = new HashMap<String, Class<? extends jiXMLNode>>();
		children = new jiNodeMap();
		setMultiple(false);
		textData = null;
		tidy = true;
		indexed = false;
		indexName = "index";
		dynamic = false;
	}

	public jiXMLNode(String tagName)
	{
		this(null, tagName);
	}

	// factory method
	public jiXMLNode make()
	{
		jiXMLNode node = null;
		try
		{
			// Creates a fresh instance of the runtime subclass and copies its attributes, multiple
			// flag and text; children and parent are not copied. If instantiation fails, the stack
			// trace is printed and null is returned.
			node = (jiXMLNode) getClass().newInstance();
			node.addAttributes(attributeMap);
			node.multiple = multiple;
			node.textData = textData;
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return node;
	}

	public void duplicate(jiXMLNode node)
	{
		// Copies content into the given node, not from it. putAll overwrites attributes that share
		// a key, and children are added to those the target already holds.
		if (node.getClass().equals(getClass()))
		{
			node.attributeMap.putAll(this.attributeMap);
			node.children.addAll(children);
			node.multiple = this.multiple;
			node.textData = this.textData;
		}
		else
		{
			throw new IllegalArgumentException("Cannot copy content from " + getClass().getName() + " to "
					+ node.getClass().getName());
		}
	}

	/**
	 * Each row is {tag String, node Class}, e.g. {{"item", SomeNode.class}}. The class cast is
	 * unchecked, and a later row with the same tag replaces an earlier one.
	 */
	protected void setTagClasses(Object[][] tagClasses)
	{
		if (tagClasses != null)
		{
			for (int i = 0; i < tagClasses.length; i++)
			{
				tagToXMLObjectMap.put((String) tagClasses[i][0], (Class<? extends jiXMLNode>) tagClasses[i][1]);
			}
		}
	}

	/**
	 * Convenience method.
	 */
	public String getName()
	{
		return getAttribute(NAME);
	}

	public void setNoDuplicateCheck(boolean flag)
	{
		setAttribute(NO_DUPLICATE_CHECK, flag);
	}

	public boolean isNoDuplicateCheck()
	{
		return getAttributeBoolean(NO_DUPLICATE_CHECK);
	}

	/**
	 * Encryption is not supported.
	 */
	public void setEncrypted(boolean encrypted)
	{
		// false is accepted as a no-op. From setText(tag, data, true), the child made by handleTag
		// is already attached when this throws.
		if (encrypted)
		{
			throw new IllegalArgumentException(this.tagName + ": encryption not supported.");
		}
	}

	/** Debugging method */
	public static String getStructure(Class objectClass, int indent)
	{
		// Recursively instantiates each class to read its tag map. For a root with one child tag
		// it yields "<root>\n\t<child>\n\t</child>\n</root>\n". An exception's message is appended
		// in place of the failing subtree.
		StringBuffer sb = new StringBuffer();

		try
		{
			jiXMLNode object = (jiXMLNode) objectClass.newInstance();

			for (int j = 0; j < indent; j++)
				sb.append("\t");
			sb.append("<").append(object.tagName).append(">\n");
			Iterator i = object.tagToXMLObjectMap.keySet().iterator();
			Class childObjectClass = null;
			while (i.hasNext())
			{
				String key = (String) i.next();
				childObjectClass = object.tagToXMLObjectMap.get(key);
				sb.append(getStructure(childObjectClass, indent + 1));
			}
			for (int j = 0; j < indent; j++)
				sb.append("\t");
			sb.append("</").append(object.tagName).append(">\n");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sb.append(e.getMessage());
		}
		return sb.toString();
	}

	public void setParent(jiXMLNode parent)
	{
		this.parent = parent;
	}

	/**
	 * Level 0 sets the attribute here, level 1 on the parent, and so on. If the chain of parents
	 * runs out first, nothing is set and nothing is reported.
	 */
	public void addParentAttribute(int parentLevel, String name, String value)
	{
		if (parentLevel == 0)
		{
			addAttribute(name, value);
		}
		else if (parent != null)
		{
			parent.addParentAttribute(parentLevel - 1, name, value);
		}
		return;
	}

	/** Returns the parent of this node. */
	public jiXMLNode getParent()
	{
		return parent;
	}

	public jiXMLNode getRoot()
	{
		if (parent != null)
		{
			return parent.getRoot();
		}
		else
		{
			return this;
		}
	}

	/** Returns the tag name of this object. */
	public String getTagName()
	{
		return tagName;
	}

	/** Is tagName equal to tag . */
	public boolean isOwnTag(String tag)
	{
		return (tagName.equals(tag));
	}

	/** Returns the path to this node. */
	public String getPath()
	{
		// Built from the root down; a child "item" under root "config" gives "/config/item".
		if (parent == null)
		{
			return "/" + tagName;
		}

		return parent.getPath() + "/" + tagName;
	}

	public boolean isIndexed()
	{
		return indexed;
	}

	public void setIndexed(boolean flag)
	{
		indexed = flag;
	}

	/**
	 * Get an integer from the XML node's attribute.
	 */
	public int getIndex()
	{
		return getAttributeInt(indexName);
	}

	public String getIndexName()
	{
		return indexName;
	}

	/** Returns an absolute path to an element of this node matching name. */
	public String getElementMatch(String name)
	{
		// Same pattern as getPath; for "name" on that item it gives "/config/item[name]".
		StringBuffer sb = new StringBuffer();
		sb.append(getPath());
		sb.append("[").append(name).append("]");
		return sb.toString();
	}

	public String getElementValueMatch(String name)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getPath());
		sb.append("[").append(name).append("=");
		// The value is the stored (still escaped) text of the first child with that tag, then
		// URL-escaped. A missing child gives "[name=]".
		sb.append(jiURLUtils.encodeURLEscape(getTextString(name))).append("]");
		return sb.toString();
	}

	public String getAttributeMatch(String name)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getPath());
		sb.append("[@").append(name).append("]");
		return sb.toString();
	}

	public String getAttributeValueMatch(String name)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getPath());
		// A missing attribute produces an empty value, "[@name=]", instead of leaving out the
		// predicate.
		if (attributeMap != null && attributeMap.containsKey(name))
		{
			sb.append("[@").append(name).append("=");
			sb.append(jiURLUtils.encodeURLEscape(getAttributeString(name))).append("]");
		}
		else
		{
			sb.append("[@").append(name).append("=]");
		}
		return sb.toString();
	}

	/** Returns a hashcode built from the tag name and the attributes. */
	@Override
	public int hashCode()
	{
		// Adds the tag hash to every key and value hash. Because addition doesn't depend on order,
		// the map's iteration order doesn't change the result.
		int value = tagName.hashCode();
		if (attributeMap != null && !attributeMap.isEmpty())
		{
			String key = null;
			String attValue = null;
			for (Iterator<String> i = attributeMap.keySet().iterator(); i.hasNext();)
			{
				key = i.next();
				attValue = attributeMap.get(key);
				if (key != null)
				{
					value += key.hashCode();
				}
				if (attValue != null)
				{
					value += attValue.hashCode();
				}
			}
		}

		return value;
	}

	@Override
	/** Returns if the two nodes have the same textdata and attributeMap. */
	public boolean equals(Object object)
	{
		// Compares only text and attributes; tag name, class and children are ignored, so two
		// nodes with no text and no attributes are equal. A node whose map exists but is empty is
		// not equal to one whose map is still null.
		boolean returnValue = false;

		if (object instanceof jiXMLNode)
		{
			jiXMLNode node = (jiXMLNode) object;
			if (textData == null)
			{
				returnValue = (node.textData == null);
			}
			else
			{
				returnValue = textData.equals(node.textData);
			}
			// now check attributeMap
			if (returnValue)
			{
				if (this.attributeMap == null)
				{
					returnValue = (node.attributeMap == null);
				}
				else if (node.attributeMap == null)
				{
					returnValue = false;
				}
				else
				{
					// Once the sizes agree, checking this node's keys against the other's is
					// enough to prove both maps hold the same entries.
					returnValue = (this.attributeMap.size() == node.attributeMap.size());
					Iterator i = this.attributeMap.keySet().iterator();
					Object key = null;
					while (i.hasNext() && returnValue)
					{
						key = i.next();
						returnValue = equals(this.attributeMap.get(key), node.attributeMap.get(key));
					}
				}
			}
		}
		return returnValue;
	}

	public void setText(String data)
	{
		// A null value becomes "", which the base handleText accepts as blank. Any other value is
		// escaped first, so overriding handleText implementations receive escaped text.
		if (data == null)
		{
			data = "";
		}
		else
		{
			data = jiUtil.escape(data);
		}

		handleText(data);
	}

	public String getText()
	{
		return jiUtil.unescape(textData);
	}

	public String getText(String tag)
	{
		jiXMLNode node = getNode(tag);
		return node == null ? null : node.getText();
	}

	public String getText(jiXMLPath path)
	{
		jiXMLNode node = getMatchedNode(path);
		return node == null ? null : node.getText();
	}

	/**
	 * Returns the stored, escaped text, not the unescaped form that getText returns. A missing
	 * child gives "".
	 */
	public String getTextString(String tag)
	{
		jiXMLNode node = getNode(tag);
		if (node == null)
		{
			return "";
		}
		else
		{
			return node.getTextString();
		}
	}

	/**
	 * Return an empty string if there is no text data.
	 */
	public String getTextString()
	{
		return (textData == null ? "" : textData);
	}

	public boolean getBooleanValue()
	{
		boolean b = false;
		String s = getText();
		if (s != null)
		{
			// Boolean.valueOf gives true only for "true" in any case; every other text gives
			// false.
			b = Boolean.valueOf(s).booleanValue();
		}
		return b;
	}

	public boolean getBooleanValue(String name)
	{
		boolean b = false;
		jiXMLNode node = getNode(name);
		if (node != null)
		{
			b = node.getBooleanValue();
		}
		return b;
	}

	public int getIntValue(int defaultValue)
	{
		int i = defaultValue;
		String s = getText();
		if (s != null)
		{
			// The default applies only when the text is null. Non-numeric text throws
			// NumberFormatException, whereas getAttributeInt returns -1 in that case.
			i = Integer.parseInt(s);
		}
		return i;
	}

	public int getIntValue(String name, int defaultValue)
	{
		int i = defaultValue;
		jiXMLNode node = getNode(name);
		if (node != null)
		{
			i = node.getIntValue(defaultValue);
		}
		return i;
	}

	/** Sets the textdata of the node named tag to data. */
	public void setText(String tag, String data) throws Exception
	{
		setText(tag, data, false);
	}

	public void setText(String tag, String data, boolean encrypted)  throws Exception
	{
		// Reuses the first child with that tag. Otherwise handleTag creates one, and it throws if
		// this node doesn't accept the tag.
		jiXMLNode node = getNode(tag);
		if (node == null)
		{
			node = handleTag(tag, null);
			node.setEncrypted(encrypted);
		}
		node.setText(data);
	}

	/** Returns the node matching the path, creating missing nodes on the way. */
	public jiXMLNode findOrCreateMatchedNode(jiXMLPath xmlPath) throws Exception
	{
		// A shallow search: if the path head names this node itself, this node is returned and the
		// walk continues with the child path. If no match is found, a child is created and given
		// the path's attribute or element value, so the same path matches it next time. For
		// example, "a[@id=3]/b" on an empty node creates a with id="3", then b inside a.
		jiXMLNode node = getMatchedNode(xmlPath, false, null);

		if (node == null)
		{
			node = handleTag(xmlPath.tagName, null);
			if (xmlPath.isAttributeMatch())
			{
				node.addAttribute(xmlPath.dataName, xmlPath.dataValue);
			}
			else if (xmlPath.isElementMatch())
			{
				node.setText(xmlPath.dataName, xmlPath.dataValue);
			}
		}
		if (xmlPath.hasChild())
		{
			node = node.findOrCreateMatchedNode(xmlPath.getChild());
		}
		return node;
	}

	public Map getAttributes()
	{
		// Returns the live map, not a copy, or null if no attribute was ever added.
		return attributeMap;
	}

	public Iterator getAttributeNameIterator()
	{
		return (attributeMap != null ? attributeMap.keySet().iterator() : null);
	}

	public Map getAttributes(String tag)
	{
		jiXMLNode node = getNode(tag);
		return (node == null ? null : node.getAttributes());
	}

	public void setAttributes(Map<String, String> attributes)
	{
		// Creates the map if no attribute was ever added, because attributeMap starts as null.
		if (attributeMap == null)
		{
			attributeMap = new HashMap<String, String>();
		}
		// putAll bypasses addAttribute. A "dynamic" key here doesn't set the flag or mark the
		// root, and null values are stored as given.
		attributeMap.putAll(attributes);
	}

	public void setAttribute(jiXMLPath path, String name, boolean value)  throws Exception
	{
		setAttribute(path, name, (value ? "true" : "false"));
	}

	public void setAttribute(jiXMLPath path, String attributeName, String value)  throws Exception
	{
		// Any missing node along the path is created first, so this never leaves the attribute
		// unset for lack of a target.
		findOrCreateMatchedNode(path).addAttribute(attributeName, value);
	}

	/**
	 * Attributes with a null value are removed.
	 */
	public void addAttributes(Map<String, String> attributes)
	{
		if (attributes != null)
		{
			String key = null;
			String value = null;
			// Every non-null value goes through addAttribute, so the DYNAMIC handling applies to
			// each one.
			for (Iterator<String> i = attributes.keySet().iterator(); i.hasNext();)
			{
				key = i.next();
				value = attributes.get(key);
				if (value == null)
				{
					removeAttribute(key);
				}
				else
				{
					addAttribute(key, value);
				}
			}
		}
	}

	/**
	 * If the attribute string is null then set the attribute to be blank.
	 */
	public void addAttribute(String attName, String attValue)
	{
		if (attributeMap == null)
		{
			attributeMap = new HashMap<String, String>();
		}

		if (attValue == null)
		{
			attValue = "";
		}

		// the dynamic attribute also marks the root
		if (DYNAMIC.equals(attName))
		{
			this.dynamic = true;
			jiXMLNode root = getRoot();
			// The root itself is not marked. root.setAttribute routes back into addAttribute with
			// the CONTAINS_DYNAMIC key, which doesn't match DYNAMIC, so it doesn't recurse.
			if (root != this)
			{
				root.setAttribute(CONTAINS_DYNAMIC, true);
			}
		}
		attributeMap.put(attName, attValue);
	}

	public String getAttribute(jiXMLPath path)
	{
		String returnValue = null;
		jiXMLNode node = getMatchedNode(path);
		if (node != null)
		{
			// The attribute name comes from the last path segment, so "a/b[@id]" returns b's "id"
			// attribute.
			jiXMLPath lastPath = path.getTail();
			returnValue = node.getAttribute(lastPath.dataName);
		}
		return returnValue;
	}

	public boolean getAttributeBoolean(jiXMLPath path)
	{
		// false when the node or the attribute is missing, or when its text isn't "true".
		return (Boolean.valueOf(getAttribute(path))).booleanValue();
	}

	public String getAttribute(jiXMLPath path, String attName)
	{
		jiXMLNode node = getMatchedNode(path);
		if (node != null)
		{
			return node.getAttribute(attName);
		}
		return null;
	}

	public boolean getAttributeBoolean(jiXMLPath path, String attName)
	{
		jiXMLNode node = getMatchedNode(path);
		if (node != null)
		{
			return node.getAttributeBoolean(attName);
		}
		return false;
	}

	public void setText(jiXMLPath path, String value)  throws Exception
	{
		// A null path targets this node's own text.
		if (path == null)
		{
			setText(value);
		}
		else
		{
			findOrCreateMatchedNode(path).setText(value);
		}
	}

	public boolean isNodePresent(String tagName)
	{
		return children.isPresent(tagName);
	}

	/** @return True if this object has children. */
	public boolean isParent()
	{
		boolean returnValue = false;

		if (children != null) // there are children
		{
			returnValue = !children.isEmpty();
		}

		return returnValue;
	}

	public boolean isEmpty()
	{
		if (children == null)
		{
			return true;
		}
		return children.isEmpty();
	}

	public java.util.Iterator iterator()
	{
		Iterator i = null;

		if (children != null)
		{
			i = children.iterator();
		}

		return i;
	}

	public boolean isChildPresent(jiXMLNode child)
	{
		boolean returnValue = false;
		if (child != null)
		{
			// Only the first child with the same tag is checked, using the text-and-attribute
			// equals.
			jiXMLNode childInThis = getNode(child.getTagName());
			if (childInThis != null)
			{
				returnValue = childInThis.equals(child);
			}
		}
		return returnValue;
	}

	/** Returns if an attribute with the given name exists. */
	@Override
	public boolean isAttributePresent(String name)
	{
		if (attributeMap == null)
		{
			return false;
		}
		else
		{
			return attributeMap.containsKey(name);
		}
	}

	public boolean isAttributeMatch(String name, String value)
	{
		if (attributeMap == null)
		{
			return false;
		}
		else
		{
			// Compares the stored value directly, without the unescape that getAttribute applies.
			// A null value matches a missing attribute.
			return equals(value, attributeMap.get(name));
		}
	}

	/** Returns the attribute value cast to int else -1 if not found. */
	public int getAttributeInt(String name)
	{
		// A missing or non-integer value returns -1, so a stored "-1" can't be told apart from
		// either case.
		int value = -1;
		if (attributeMap != null && attributeMap.containsKey(name))
		{
			try
			{
				value = Integer.parseInt(attributeMap.get(name));
			}
			catch (NumberFormatException nfe)
			{
			}
		}
		return value;
	}

	/** Returns the attribute with the provided name. */
	@Override
	public String getAttribute(String name)
	{
		if (attributeMap == null)
		{
			return null;
		}
		return jiUtil.unescape(attributeMap.get(name));
	}

	public boolean removeAttribute(String name)
	{
		if (attributeMap == null)
		{
			return true;
		}
		// Values are never null through addAttribute, so a non-null result means the key was
		// present.
		return attributeMap.remove(name) != null;
	}

	public boolean getAttributeBoolean(String name)
	{
		return getAttributeBoolean(name, false);
	}

	public boolean getAttributeBoolean(String name, boolean defaultValue)
	{
		if (attributeMap == null)
		{
			return defaultValue;
		}

		if (attributeMap.containsKey(name))
		{
			// A present attribute with any text other than "true" (any case) gives false, not the
			// default.
			return Boolean.valueOf(attributeMap.get(name)).booleanValue();
		}
		return defaultValue;
	}

	public void setAttribute(String name, String value)
	{
		addAttribute(name, value);
	}

	public void setAttribute(String name, boolean value)
	{
		addAttribute(name, (value ? "true" : "false"));
	}

	public void setAttribute(String name, int value)
	{
		addAttribute(name, Integer.toString(value));
	}

	public void write(OutputStream stream)
	{
		// OutputStreamWriter uses the platform default charset. The writer is flushed but not
		// closed, so the caller's stream stays open.
		PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)));
		toXML(writer, 0);
		writer.flush();
	}

	public void writeJSON(OutputStream stream)
	{
		PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)));
		// Writes a "tag": member before the object, not a complete JSON document.
		writer.write("\"" + tagName + "\":");
		toJSON(writer, 0);
		writer.flush();
	}

	public void write(PrintWriter writer, String format) throws IllegalArgumentException
	{
		// XML is matched ignoring case, but JSON must be exactly "JSON"; "json" throws.
		if ("XML".equalsIgnoreCase(format))
		{
			toXML(writer, 0);
		}
		else if ("JSON".equals(format))
		{
			writer.write("\"" + tagName + "\":");
			toJSON(writer, 0);
		}
		else
		{
			throw new IllegalArgumentException("Invalid format request:  " + format);
		}
	}

	public void writeNodes(Object node, PrintWriter writer, String format)
	{
		// Null input and types other than a node or a List are skipped; non-node List elements are
		// skipped too.
		if (node == null)
		{
			return;
		}
		else if (node instanceof jiXMLNode)
		{
			((jiXMLNode) node).write(writer, format);
		}
		else if (node instanceof List)
		{
			Object o = null;
			for (Iterator i = ((List) node).iterator(); i.hasNext();)
			{
				o = i.next();
				if (o instanceof jiXMLNode)
				{
					((jiXMLNode) o).write(writer, format);
				}
			}
		}
	}

	public void write(OutputStream stream, String format) throws IllegalArgumentException
	{
		if ("XML".equalsIgnoreCase(format))
		{
			write(stream);
		}
		else if ("JSON".equals(format))
		{
			writeJSON(stream);
		}
		else
		{
			throw new IllegalArgumentException("Invalid format request:  " + format);
		}
	}

	/** Writes the XML representation of this and all its children out to stream. */
	public void toXML(PrintWriter writer, int indent) // level means # of tabs
	{
		// Write the tags
		writeOpening(writer, indent);

		// Write the children
		boolean childPrinted = false;
		// Text is printed with halt false, so it gets no indentation. This call always returns
		// false.
		childPrinted = print(writer, indent + 1, textData, false);
		// Passing false means no CRLF goes before the first child. The result is true only if at
		// least one child was written.
		childPrinted = writeChildren(writer, indent, childPrinted);
		// A node with neither children nor text already closed itself with "/>" in writeOpening.
		if ((children != null && !children.isEmpty()) || textData != null)
		{
			if (childPrinted)
			{
				writeClosing(writer, indent);
			}
			else
			{
				// Text only: the closing tag follows the text directly, so "<name>abc</name>"
				// stays on one line.
				writeClosing(writer, 0);
			}
		}
		// otherwise, no closing tag needs to be printed.
	}

	public void toJSON(PrintWriter writer, int indent) // level means # of tabs
	{
		StringBuffer buff = new StringBuffer();
		// For attribute id=3 and text "x" at indent 0 with tidy on, this writes
		// {"attributes":{"id":"3"}, a CRLF, then , "value":"x"}, then a CRLF.
		print(writer, indent, "{");
		// Write the attributes
		boolean hasAttributes = false;
		if (attributeMap != null && !attributeMap.isEmpty())
		{
			String key = null;

			buff.append("\"attributes\":{");

			for (Iterator i = attributeMap.keySet().iterator(); i.hasNext();)
			{
				if (hasAttributes == true)
				{
					buff.append(", ");
				}
				key = (String) i.next();
				buff.append("\"").append(key);
				hasAttributes = true;
				buff.append("\"").append(":");
				buff.append("\"").append(attributeMap.get(key)).append("\"");
			}
			buff.append("}");
		}

		// printClosing
		if (tidy)
		{
			buff.append("\r\n");
		}
		print(writer, indent, buff.toString());

		// write child data
		buff = new StringBuffer();

		if (textData != null) // put in a special identifier for this node
		{
			// The comma is written only when an attributes object came before, so a node with text
			// only gives {"value":"x"}.
			if (hasAttributes)
			{
				buff.append(", ");
			}
			hasAttributes = true;
			buff.append("\"value\":\"" + textData + "\"");
		}

		if (!children.isEmpty())
		{
			buff.append(", ");
		}
		print(writer, indent, buff.toString());
		buff = new StringBuffer();

		print(writer, indent, "}" + "\r\n");
	}

	/** Returns the XML in string format. */
	public String toString()
	{
		return getXML();
	}

	public String getXML()
	{
		String xml = null;

		ByteArrayOutputStream osw = new ByteArrayOutputStream();
		OutputStreamWriter writer = null;
		try
		{
			// UTF-8 is a standard charset on every Java platform, so this catch and the one below
			// don't fire in practice.
			writer = new OutputStreamWriter(osw, "UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
		}

		PrintWriter pw = new PrintWriter(writer);
		toXML(pw, 0);
		pw.flush();
		// Decodes the bytes as UTF-8, the charset they were written in.
		try
		{
			// Unlike write(OutputStream), this always encodes and decodes as UTF-8, independent of
			// the platform charset.
			xml = osw.toString("UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			xml = osw.toString();
		}
		pw.close();

		return xml;
	}

	public boolean endTag(String tag)
	{
		// In this class any closing-tag event throws.
		throw new IllegalArgumentException("Malformed input:  duplicate closing tag " + tag);
	}

	public jiXMLNode handleTag(String tag, Map<String, String> attributes) throws Exception
	{
		jiXMLNode childNode = null;
		if (tagToXMLObjectMap.containsKey(tag))
		{
			try
			{
				// IllegalAccessException isn't caught here and propagates through the throws
				// clause. The new child is attached through addNode, which sets its parent.
				childNode = (jiXMLNode) tagToXMLObjectMap.get(tag).newInstance();
				childNode.addAttributes(attributes);
				addNode(childNode);
			}
			catch (InstantiationException ie)
			{
				throw new IllegalArgumentException("Invalid tag class: " + tagToXMLObjectMap.get(tag));
			}
		}
		else
		{
			throw new jiIllegalTagPlacementException("Malformed input:  " + tag + " is not contained within " + tagName);
		}

		return childNode;
	}

	public void handleText(String text)
	{
		// Text that is blank after trimming is discarded; anything else throws. text must be
		// non-null, which setText guarantees.
		if (!jiUtil.isEmpty(text.trim()))
		{
			throwNoTextContent(text);
		}
	}

	public boolean match(jiXMLPath xmlPath)
	{
		boolean returnValue = false;

		// For example, path item[@id=3] matches <item id="3">, and item[@id] matches any item that
		// has an id. An element predicate such as item[name=x] compares the unescaped text of the
		// first "name" child.
		if (tagName.equals(xmlPath.tagName) || xmlPath.isWildCardTag())
		{
			returnValue = true;
			if (xmlPath.isAttributeMatch())
			{
				if (xmlPath.dataValue == null)
				{
					returnValue = isAttributePresent(xmlPath.dataName);
				}
				else
				{
					returnValue = equals(xmlPath.getDataValue(), getAttribute(xmlPath.dataName));
				}
			}
			else if (xmlPath.isElementMatch())
			{
				if (xmlPath.dataValue == null)
				{
					returnValue = isNodePresent(xmlPath.dataName);
				}
				else
				{
					returnValue = equals(xmlPath.getDataValue(), getText(xmlPath.dataName));
				}
			}
		}

		return returnValue;
	}

	public void addNode(jiXMLPath xmlPath, jiXMLNode node) throws Exception
	{
		if (xmlPath == null)
		{
			addNode(node);
		}
		else
		{
			// Only tag names are used; predicates in the path are ignored. The first child with
			// each tag is followed, and a missing one is created. Recursion ends when getChild()
			// yields null.
			jiXMLNode childNode = getNode(xmlPath.tagName);
			if (childNode == null)
			{
				childNode = handleTag(xmlPath.tagName, null);
			}
			childNode.addNode(xmlPath.getChild(), node);
		}
	}

	public void addNodes(List nodes)
	{
		Iterator i = nodes.iterator();
		while (i.hasNext())
		{
			// Null entries are skipped by addNode, but a non-node element throws
			// ClassCastException.
			addNode((jiXMLNode) i.next());
		}
	}

	public synchronized void addNode(jiXMLNode node)
	{
		if (node == null)
		{
			return;
		}
		else if (tagToXMLObjectMap.containsKey(node.tagName))
		{
			node.setParent(this);
			children.add(node);
			if (node.isDynamic())
			{
				jiXMLNode root = getRoot();
				if (root != this)
				{
					root.setAttribute(CONTAINS_DYNAMIC, true);
				}
			}
			return;
		}
		else
			throw new IllegalArgumentException("Invalid nesting request: " + tagName + " cannot contain " + node.tagName);
	}

	public Object removeNodes(String name)
	{
		Object o = null;
		// Removed nodes keep their parent reference. The result is null, the single node, or the
		// whole List, so callers must check its type.
		List list = children.remove(name);
		int size = list.size();

		if (size > 1)
		{
			o = list;
		}
		else if (size == 1)
		{
			o = list.get(0);
		}
		return o;
	}

	/**
	 * A path with a child part recurses into each candidate and returns the first non-null
	 * recursive result.
	 */
	public synchronized jiXMLNode removeNode(jiXMLPath path)
	{
		jiXMLNode node = null;
		List list = children.getList(path.tagName);

		int size = list.size();
		// Only children with the first segment's tag are scanned. Intermediate segments aren't
		// checked with match; only the last segment must match, and then that node is detached and
		// its parent cleared.
		for (int i = 0; i < size; i++)
		{
			node = (jiXMLNode) list.get(i);
			if (path.hasChild())
			{
				node = node.removeNode(path.getChild());
				if (node != null)
				{
					break;
				}
			}
			else if (node.match(path))
			{
				// bingo
				children.remove(node);
				node.setParent(null);
				break;
			}
			else
			{
				// Cleared so a non-matching last candidate isn't returned as if it had matched.
				node = null;
			}
		}

		return node;
	}

	public jiXMLNode getLastNode(String name)
	{
		return children.getLast(name);
	}

	public jiXMLNode getNode(String tag)
	{
		return children.getFirst(tag);
	}

	public jiXMLNode getNode(String name, int index)
	{
		return children.get(name, index);
	}

	public jiXMLNode getNode(String tag, boolean handleTag) throws Exception
	{
		jiXMLNode node = getNode(tag);
		if (handleTag && node == null)
		{
			node = handleTag(tag, null);
		}
		return node;
	}

	public List<jiXMLNode> getNodeList(jiXMLPath path)
	{
		List retList = null;
		// The final segment picks candidates by tag and filters them with match. The rest of the
		// path locates their parent through getMatchedNode. Returns null, not an empty list, when
		// that parent isn't found.
		jiXMLPath last = path.removeLast();
		jiXMLNode node = getMatchedNode(path);

		if (node != null)
		{
			retList = new ArrayList<jiXMLNode>();
			List l = node.getNodeList(last.tagName);
			Iterator i = l.iterator();
			jiXMLNode n = null;
			while (i.hasNext())
			{
				n = (jiXMLNode) i.next();
				if (n.match(last))
				{
					retList.add(n);
				}
			}
		}
		return retList;
	}

	public List<jiXMLNode> getNodeList(String tag)
	{
		List<jiXMLNode> list = null;
		if (children == null)
		{
			// After release, children is null, and this returns an empty list instead of failing.
			list = new ArrayList<jiXMLNode>();
		}
		else
		{
			list = children.getList(tag);
		}
		return list;
	}

	public String[] getNodeValues(String tagName)
	{
		List nodes = getNodeList(tagName);
		String[] values = null;
		if (nodes != null)
		{
			values = new String[nodes.size()];
			for (int i = 0; i < values.length; i++)
			{
				// Uses the stored, escaped text, with "" for nodes that have no text.
				values[i] = ((jiXMLNode) nodes.get(i)).getTextString();
			}
		}
		return values;
	}

	public int getNodeCount(String tag)
	{
		int count = 0;
		if (children != null)
		{
			count = children.getSize(tag);
		}
		return count;
	}

	public jiXMLNode delete(jiXMLPath path)
	{
		// Deep search for the first match; that node is returned even when it had no parent to
		// detach from.
		jiXMLNode node = getMatchedNode(path);
		if (node != null)
		{
			node.delete();
		}
		return node;
	}

	public boolean delete()
	{
		boolean returnValue = false;
		if (parent != null)
		{
			// Unlike removeNode(jiXMLPath), this leaves the removed node's parent field set. A
			// root returns false.
			returnValue = parent.removeNode(this);
		}
		return returnValue;
	}

	public boolean removeNode(jiXMLNode node)
	{
		boolean returnValue = false;
		if (children != null)
		{
			returnValue = (children.remove(node) != null);
		}
		return returnValue;
	}

	public jiXMLNode getMatchedNode(jiXMLPath path)
	{
		return getMatchedNode(path, true, null);
	}

	public List<jiXMLNode> getMatchedNodeList(jiXMLPath path)
	{
		ArrayList<jiXMLNode> list = new ArrayList<jiXMLNode>();
		// Collects every node that matches the last segment under any matching chain. A path that
		// resolves to this node itself returns early and adds nothing.
		getMatchedNode(path, true, list);
		return list;
	}

	public boolean isMultiple()
	{
		return multiple;
	}

	public void setMultiple(boolean multiple)
	{
		this.multiple = multiple;
	}

	public void setCardinality(String cardinality)
	{
		this.setAttribute("cardinality", cardinality);
	}

	public jiCardinality getCardinality()
	{
		if (cardinality == null)
		{
			cardinality = new jiCardinality(getAttribute("cardinality"));
		}
		return cardinality;
	}

	public int getMinCardinality()
	{
		return this.getCardinality().getMin();
	}

	public int getMaxCardinality()
	{
		return this.getCardinality().getMax();
	}

	public void setOnlyNodeOfType(jiXMLNode node)
	{
		// All children with that tag are removed before addNode runs, so a tag this node doesn't
		// accept still throws, but only after the removal.
		removeNodes(node.tagName);
		addNode(node);
	}

	/** This method should be called when the object is no longer used. */
	public void release()
	{
		// Nulls the tag map and the child map, so the node can't be used afterwards; the children
		// themselves aren't released.
		this.parent = null;
		if (attributeMap != null)
		{
			attributeMap.clear();
			attributeMap = null;
		}
		tagToXMLObjectMap.clear();
		tagToXMLObjectMap = null;
		textData = null;
		// Must run before children is set to null, because clear dereferences it.
		clear(); // remove all children
		children = null;
	}

	/** Clears out all children. */
	public void clear()
	{
		this.children.clear();
	}

	public void writeOpening(PrintWriter writer, int indent)
	{
		writeOpening(writer, indent, true);
	}

	public void writeOpening(PrintWriter writer, int indent, boolean close)
	{

		StringBuffer b = new StringBuffer();
		// printOpening
		b.append("<").append(tagName);

		if (attributeMap != null)
		{
			for (String  key: attributeMap.keySet())
			{
				// Attribute values are escaped only at output time; the map holds them as they
				// were added.
				b.append(" ").append(key).append("=\"").append(jiUtil.escape(attributeMap.get(key))).append("\"");
			}
		}

		// "/>" is written only when close is true and the node has neither children nor text.
		if (close
				&& ((children == null || children.isEmpty()) && textData == null))
		{
			b.append("/>");
		}
		else
		{
			b.append(">");
		}

		if (tidy && textData == null)
		{
			b.append("\r\n"); // so that the tags are not shifted to the side when
		}
		// there is tagData.
		print(writer, indent, b.toString());
	}

	public void writeClosing(PrintWriter writer, int indent)
	{
		print(writer, indent, "</" + tagName + ">" + "\r\n");
	}

	/**
	 * When print is true, a single CRLF goes before the first child; toXML always passes false.
	 * Each child is written one level deeper.
	 */
	public boolean writeChildren(PrintWriter writer, int indent, boolean print)
	{
		boolean childPrinted = false;
		if (children != null && !children.isEmpty())
		{
			jiXMLNode oj = null;
			for (Iterator li = children.iterator(); li.hasNext();)
			{
				oj = (jiXMLNode) li.next();
				if (print)
				{
					print = false;
					writer.print("\r\n");
				}
				oj.toXML(writer, indent + 1);
			}
			childPrinted = true;
		}
		return childPrinted;
	}

	protected IllegalArgumentException throwInvalidTag(String tag)
	{
		// Throws itself, so the declared return value is never produced.
		throw new IllegalArgumentException("Malformed input:  " + tag + " is not contained within " + tagName);
	}

	protected IllegalArgumentException throwNoTextContent(String data)
	{
		throw new IllegalArgumentException("Malformed input:  " + tagName + " does not contain text.  Text:  " + data);
	}

	/** Convenience method that prints data and a line separator. */
	protected void println(PrintWriter writer, int level, String data)
	{
		if (data == null)
		{
			return;
		}
		print(writer, level, data);
		writer.println();
	}

	protected boolean print(PrintWriter writer, int level, String data)
	{
		return print(writer, level, data, true);
	}

	/** Prints data, indented when tidy and halt are set; returns halt, or false for null data. */
	protected boolean print(PrintWriter writer, int level, String data, boolean halt)
	{
		if (data == null)
		{
			return false;
		}
		// Indentation is written only when tidy and halt are both set; the data is always printed.
		if (tidy && halt)
		{
			for (int i = 0; i < level; i++)
			{
				writer.print("\t");
			}
		}
		writer.print(data);
		return halt;
	}

	protected String buildTag(String tag, String value)
	{
		// A null value yields null, which printTag then skips. The value is inserted unescaped.
		if (value == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(tag).append(">");
		sb.append(value);
		sb.append("</").append(tag).append(">");
		return sb.toString();
	}

	protected void printTag(PrintWriter writer, int indent, String tag, String value)
	{
		String tagBlock = buildTag(tag, value);
		if (!jiUtil.isEmpty(tagBlock))
		{
			println(writer, indent, tagBlock);
		}
	}

	protected void printOpenTag(PrintWriter writer, int indent, String tag)
	{
		print(writer, indent, "<" + tag + ">");
	}

	protected void printOpenTagLn(PrintWriter writer, int indent, String tag)
	{
		printOpenTag(writer, indent, tag);
		writer.println();
	}

	protected void printCloseTag(PrintWriter writer, int indent, String tag)
	{
		println(writer, indent, "</" + tag + ">");
	}

	protected boolean equals(Object o1, Object o2)
	{
		// Null-safe equality shared by equals, match and isAttributeMatch. It overloads
		// equals(Object) rather than overriding it.
		if (o1 == null && o2 == null)
		{
			return true;
		}
		if (o1 == null && o2 != null)
		{
			return false;
		}

		return o1.equals(o2);
	}

	private jiXMLNode getMatchedNode(jiXMLPath xmlPath, boolean followDeep, List<jiXMLNode> list)
	{
		// if this is the head, match ourselves or continue with the child path
		jiXMLNode rv = null;
		// The head is consumed by this node only if this node matches it and none of its child
		// tags share the head's tag. For root "config" with child tag "item",
		// "/config/item[@id=2]" consumes "config", then scans the "item" children for id="2".
		if ((xmlPath.isHead() && !tagToXMLObjectMap.containsKey(xmlPath.tagName)) && match(xmlPath))
		{
			if (!followDeep || !xmlPath.hasChild())
			{
				return this;
			}
			xmlPath = xmlPath.getChild();
		}

		jiXMLNode oj = null;
		// Candidates come only from children filed under the segment's tag name.
		List nodeList = children.getList(xmlPath.tagName);
		for (Iterator li = nodeList.iterator(); li.hasNext();)
		{
			oj = (jiXMLNode) li.next();
			if (oj.match(xmlPath))
			{
				if (followDeep && xmlPath.hasChild())
				{
					rv = oj.getMatchedNode(xmlPath.getChild(), followDeep, list);
				}
				else if (list != null)
				{
					// In list mode the scan continues past each match, so siblings are collected
					// too.
					rv = null; //force it, we want all nodes!
					list.add(oj);
				}
				else
				{
					rv = oj;
				}
				if (rv != null)
				{
					return rv;
				}
			}
			else if (xmlPath.isDoubleWildCard() && followDeep)
			{
				// A double-wildcard segment retries the same path inside a child that doesn't
				// match, so the search can descend to any depth.
				rv = oj.getMatchedNode(xmlPath, followDeep, list);
				if (rv != null)
				{
					return rv;
				}
			}
			// Any non-null result has already been returned above, so rv is cleared before the
			// next sibling.
			rv = null;
		}
		return rv;
	}

	/** Returns an empty string if the attribute is not there. */
	private String getAttributeString(String name)
	{
		// "" replaces null for a missing attribute, so the URL escaping in getAttributeValueMatch
		// never receives null.
		String s = getAttribute(name);
		if (s == null)
		{
			s = "";
		}
		return s;
	}

	public boolean isDynamic()
	{
		// Reads the attribute, not the dynamic field that addAttribute sets.
		return getAttributeBoolean(DYNAMIC);
	}
}
