package ji.parser.xml;

import java.util.Enumeration;

import ji.parser.xml.tag.jiDocumentParameterNodeInterface;
import ji.util.jiParameterMap;

/**
 * Puts every value of every parameter into a document parameter node and returns its XML.
 */
public class jiDocumentParameterNodeXMLBuilder implements jiDocumentParameterNodeXMLBuilderInterface
{
	private final String parentId;
	private final jiParameterMap parameterMap;
	private final jiDocumentParameterNodeInterface node;

	public jiDocumentParameterNodeXMLBuilder(String parentId, jiParameterMap parameterMap, jiDocumentParameterNodeInterface node)
	{
		this.parentId = parentId;
		this.parameterMap = parameterMap;
		this.node = node;
	}

	public String getParentId()
	{
		return parentId;
	}

	@Override
	public jiParameterMap getParameterMap()
	{
		return parameterMap;
	}

	@Override
	public String getXML() throws Exception
	{
		// Cleared first, so repeated calls do not add the parameters again.
		node.clear();
		// A null map gives the XML of an empty node.
		if (parameterMap != null)
		{
			for (Enumeration<String> names = parameterMap.getParameterNames(); names.hasMoreElements();)
			{
				String name = names.nextElement();
				String[] values = parameterMap.getParameterValues(name);
				if (values != null)
				{
					// A parameter with several values is added once per value, in order; one whose
					// values are null is skipped.
					for (String value : values)
					{
						node.addParameter(name, value);
					}
				}
			}
		}
		return node.getXML();
	}
}
