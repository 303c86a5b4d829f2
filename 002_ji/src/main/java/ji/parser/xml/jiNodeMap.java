package ji.parser.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The children of a node: in document order, and grouped by tag.
 */
public class jiNodeMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Every child is held in all and in the byTag list under its tag; every change updates both so
	 * they stay in step.
	 */
	private final List<jiXMLNode> all = new ArrayList<jiXMLNode>();
	private final Map<String, List<jiXMLNode>> byTag = new HashMap<String, List<jiXMLNode>>();

	public void add(jiXMLNode node)
	{
		all.add(node);
		List<jiXMLNode> list = byTag.get(node.getTagName());
		if (list == null)
		{
			list = new ArrayList<jiXMLNode>();
			byTag.put(node.getTagName(), list);
		}
		list.add(node);
	}

	public void addAll(jiNodeMap other)
	{
		for (jiXMLNode node : other.all)
		{
			add(node);
		}
	}

	/** Removes every child with the tag; returns them (an empty list when there were none). */
	public List<jiXMLNode> remove(String tag)
	{
		List<jiXMLNode> list = byTag.remove(tag);
		if (list == null)
		{
			return new ArrayList<jiXMLNode>();
		}
		all.removeAll(list);
		return list;
	}

	/** Removes the child; returns it, or null when it was not a child. */
	public jiXMLNode remove(jiXMLNode node)
	{
		boolean found = false;
		for (Iterator<jiXMLNode> it = all.iterator(); it.hasNext();)
		{
			// Compared by identity, so a different node that is equal is not removed.
			if (it.next() == node)
			{
				it.remove();
				found = true;
				break;
			}
		}
		if (!found)
		{
			return null;
		}
		List<jiXMLNode> list = byTag.get(node.getTagName());
		if (list != null)
		{
			for (Iterator<jiXMLNode> it = list.iterator(); it.hasNext();)
			{
				if (it.next() == node)
				{
					it.remove();
					break;
				}
			}
			// An emptied tag list is dropped, so byTag holds only tags that still have children.
			if (list.isEmpty())
			{
				byTag.remove(node.getTagName());
			}
		}
		return node;
	}

	public boolean isPresent(String tag)
	{
		List<jiXMLNode> list = byTag.get(tag);
		return list != null && !list.isEmpty();
	}

	public boolean isEmpty()
	{
		return all.isEmpty();
	}

	/** All children in document order. */
	public Iterator<jiXMLNode> iterator()
	{
		// Iterates a copy, so the caller may change the map while iterating.
		return new ArrayList<jiXMLNode>(all).iterator();
	}

	/**
	 * The children with the tag, in document order; all children for a wildcard tag ("*" or
	 * "**"); empty when there are none, as path lookups iterate it directly.
	 */
	public List<jiXMLNode> getList(String tag)
	{
		if ("*".equals(tag) || "**".equals(tag))
		{
			// A copy of all children, not a live view.
			return Collections.unmodifiableList(new ArrayList<jiXMLNode>(all));
		}
		List<jiXMLNode> list = byTag.get(tag);
		// A read-only live view: children added later with this tag show through it.
		return list == null ? Collections.<jiXMLNode>emptyList() : Collections.unmodifiableList(list);
	}

	public jiXMLNode getFirst(String tag)
	{
		List<jiXMLNode> list = byTag.get(tag);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public jiXMLNode getLast(String tag)
	{
		List<jiXMLNode> list = byTag.get(tag);
		return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** The child with the tag at the index, or null. */
	public jiXMLNode get(String tag, int index)
	{
		List<jiXMLNode> list = byTag.get(tag);
		// A negative or out-of-range index gives null rather than throwing.
		return list == null || index < 0 || index >= list.size() ? null : list.get(index);
	}

	public int getSize(String tag)
	{
		List<jiXMLNode> list = byTag.get(tag);
		return list == null ? 0 : list.size();
	}

	public int size()
	{
		return all.size();
	}

	public void clear()
	{
		all.clear();
		byTag.clear();
	}
}
