package ji.parser.xml;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import ji.util.jiURLUtils;

/**
 * This class is designed to simplify the process of finding child elements
 * within an XMLTree.
 */
public class jiXMLPath
{
	public static final int ATTRIBUTE_MATCH = 1;
	public static final int ELEMENT_MATCH = 2;
	public String tagName;
	public int matchType;
	public String dataName;
	public String dataValue;
	
	private int wildCardCount;
	private jiXMLPath parent;
	private jiXMLPath child;
	
	// used by the path boolean logic
	public int booleanState;
	public static final int STATE_NOT_GIVEN = 0;
	public static final int STATE_TRUE = 1;
	public static final int STATE_FALSE = -1;	
	
	// used by parsing methods
	private static final int beforeStart = 0;
	private static final int nodeFound   = 5;
	private static final int matchStart  = 10;
	private static final int matchNameStart = 15;
	private static final int matchNameEnd   = 20;
	private static final int matchData  = 30;
	private static final int matchDataEnd = 35;
	private static final int end		  = 40;
	private static final int error        = 100; 
	
	/**
	 *	Constructor without a DataValue
	 */
	public jiXMLPath(String tag)
    {
		this(tag, STATE_FALSE, null, null);
    }
	
	public jiXMLPath(String tag, String name, String value)
    {
		this(tag, STATE_TRUE, name, value);		
    }
	
	public jiXMLPath(String tag, int matchType, String dataName, String dataValue)
	{
		tagName = tag;
		
		// A tag of exactly "*" or "**" is a wildcard; anything else, including null, counts as a
		// plain tag.
		if("*".equals(tagName))
		{
			wildCardCount = 1;
		}
		else if("**".equals(tagName))
		{
			wildCardCount = 2;
		}
		else
		{
			wildCardCount = 0;
		}
		
		this.matchType = matchType;
		this.dataName = dataName;
		
		try
        {
			// A null value is left null rather than decoded.
			if(dataValue != null)
			{
				// The value is URL-decoded once here, so "a%20b" is stored as "a b"; getDataValue
				// applies a second decoding step on read.
				this.dataValue = URLDecoder.decode(dataValue, "UTF8");
			}
        }
        catch (UnsupportedEncodingException e)
        {
	        e.printStackTrace();
	        this.dataValue = dataValue;
        }

		parent = null;
		child  = null;
		// Every new node starts with no boolean state, so resolveBooleanState passes over it until
		// a state is set.
		booleanState = STATE_NOT_GIVEN;
	}
	
	public boolean isWildCardTag()
	{
		return wildCardCount == 1;		
	}
	
	public boolean isDoubleWildCard()
	{
		return wildCardCount == 2;		
	}
	
	/**
	 * Resolve the pathBooleans for this jiXMLPath.
	 * 
	 * Starting at the tail, the first state that is not STATE_NOT_GIVEN is
	 * returned, walking up towards the head.
	 */
	public int resolveBooleanState()
	{
		// The walk starts at the tail of the whole chain, not at this node, so the result is the
		// same for any node in the path.
		jiXMLPath tail = getTail();
		int state = tail.booleanState;
		
		// Stops at the head; if no node sets a state the result is STATE_NOT_GIVEN.
		while(tail.parent != null && state == STATE_NOT_GIVEN)
		{
			tail = tail.parent;
			state = tail.booleanState; 
		}
		
		return state;
	}
	
	/**
	 * The toString method will print the entire jiXMLPath from this node to the tail.
	 * It will not show any state information.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer("/");
		buf.append(tagName);
		
		if(dataName != null)
		{
			buf.append("["); // BEGIN data
			if(matchType == ATTRIBUTE_MATCH)
			{
				buf.append("@");
			}
			
			buf.append(dataName);
			
			if(dataValue != null)
			{
				buf.append("=").append(dataValue);
			}
			
			buf.append("]");  // END data
		}		
		
		if(child != null)
		{
			// Appending the child recurses, so "a", "b[@id=3]" prints as "/a/b[@id=3]".
			buf.append(child);
		}
		
		return buf.toString();
	}

	public boolean isAttributeMatch()
	{
		return matchType == ATTRIBUTE_MATCH;
	}
	
	public boolean isElementMatch()
	{
		return matchType == ELEMENT_MATCH;
	}
	
	public String getDataValue()
	{
		if(dataValue == null)
		{
			return null;
		}
		else
		{
			return jiURLUtils.decodeURLEscape(dataValue);
		}		
	}
	
	// *************************
	// *   Path Builder Methods
	// *************************
	
	/**
	 * Is this node the last node in the jiXMLPath
	 */
	public boolean isTail()
	{
		return child == null;
	}
	
	/**
	 * Does this node have a child 
	 */
	public boolean hasChild()
	{
		return child != null;
	}
	
	/**
	 * Get the child of this node
	 */
	public jiXMLPath getChild()
	{
		return child;
	}
	
	/**
	 * Add this child to the last child
	 */
	public void addChild(jiXMLPath child)
	{
		// New nodes always go to the end of the chain, so the call walks the whole path and costs
		// time in proportion to its length.
		if(this.child == null)
		{
			this.child = child;
			this.child.parent = this;
		}
		else
		{
			this.child.addChild(child);
		}
	}
	
	/**
	 * Is this node the head of the jiXMLPath
	 */
	public boolean isHead()
	{
		return parent == null;
	}
	
	/**
	 * Get the head of the jiXMLPath
	 */
	public jiXMLPath getHead()
	{
		if(parent == null)
		{
			return this;
		}
		else
		{
			return parent.getHead();
		}
	}
	
	/**
	 * Get the last node in the tail
	 */
	public jiXMLPath getTail()
	{
		jiXMLPath tail = null;
		
		if(child == null)
		{
			tail = this;
		}
		else
		{
			tail = child.getTail();
		}
		
		return tail;
	}
	
	/**
	 * Remove the last node in the jiXMLPath
	 */
	public jiXMLPath removeLast()
	{
		// Returns the removed node, or null when this node has no child; this node itself is never
		// removed, so a single-node path stays unchanged.
		jiXMLPath cut = child;
		if(cut == null)
		{
			cut = null;
		}
		else if(cut.child == null)
		{
			child = null;
		}
		else
		{
			cut = cut.removeLast();
		}
		
		return cut;
	}
	
	// ***************************
	// *  Static  Methods
	// ***************************
	public static jiXMLPath buildAttributePath(String[] tagNames, String attribute, String value)
	{
		jiXMLPath path = null;
		
		// Every tag but the last is a plain node; only the last one carries the attribute test. An
		// empty array throws ArrayIndexOutOfBoundsException.
		if(tagNames.length > 1)
		{
			path = new jiXMLPath(tagNames[0]);
			int i;
			// The loop leaves i at length - 1, the index of the last tag used below.
			for(i = 1; i < tagNames.length -1; i++)
			{
				path.addChild(new jiXMLPath(tagNames[i]));
			}
			
			path.addChild(new jiXMLPath(tagNames[i], attribute, value));
		}
		else
		{
			path = new jiXMLPath(tagNames[0], attribute, value);
		}
		
		return path;
	}
	
	/**
	 * Like parseAttributePath but working with element text.
	 */
	public static jiXMLPath parseElementPath(String path, String elementText, String value)
	{
		// The text and value are placed inside brackets without escaping, so a '/', '[', ']', '='
		// or '@' in them changes how the path is parsed.
		return parsePath(path + '[' + elementText + '=' + value + ']');		
	}
	
	public static jiXMLPath parseAttributePath(String path, String attribute, String value)
	{
		return  parsePath(path + '[' + '@' + attribute + '=' + value + ']');
	}
	
	/**
	 * Parse the path String.
	 * 
	 * @param pathString
	 */
	public static jiXMLPath parsePath(String pathString)
	{
		jiXMLPath retVal = null;
		
		// tokenize the path based on '/'
		ArrayList tags = new ArrayList();
		// Empty segments are dropped, so "//a///b" gives the same tags as "a/b"; an empty or
		// all-slash string returns null.
		StringTokenizer tok = new StringTokenizer(pathString, "/");
		while(tok.hasMoreTokens())
		{
			tags.add(tok.nextToken());
		}
		
		StringTokenizer stok = null;  // used in parsing tags
		String tagName = null;         // tag of the jiXMLPath
		String dataName = null;         // name of data
		String dataValue = null;		// value of data
		int matchType = -1;
		Iterator it = tags.iterator();
		int state = beforeStart;  
		
		String tag = null;
		while(it.hasNext())
		{
			// Parsing state is reset for each segment so one tag's test does not carry over to the
			// next.
			state = beforeStart;
			tagName = null;
			dataName = null;
			dataValue = null;
			matchType = -1;

			tag = (String)it.next();
            // Delimiters are returned as tokens so the state machine can see the brackets, '=' and
            // '@' in order.
            stok = new StringTokenizer(tag, "[]=@", true);			
			
			while(stok.hasMoreTokens())
			{
				// Tokens are trimmed, so spaces around names and values are ignored.
				String part = stok.nextToken().trim();
				switch(state)
				{
					// After the tag name, only an opening bracket may follow.
					case nodeFound:
						if("[".equals(part))
						{
							state = matchStart;
						}
						else
						{
							state = error;
						}
						break;
					// The first token becomes the tag name, even when it is a delimiter such as
					// "[".
					case beforeStart:
						tagName = part;
						state = nodeFound;
						break;
					case matchStart:
						if("@".equals(part))
						{
							state = matchNameStart;
							matchType = ATTRIBUTE_MATCH;
						}
						else
						{
							matchType = ELEMENT_MATCH;
							dataName = part;
							state = matchNameEnd;
						}						
						break;
					case matchNameStart:
						dataName = part;
						state = matchNameEnd;
						break;
					case matchNameEnd:
						if("=".equals(part))
						{
							state = matchData;
						}
						else if("]".equals(part))
						{
							state = end;
						}
						else
						{
							state = error;
						}
						break;
					case matchData:						
						// An empty value such as "[@id=]" is rejected.
						if("]".equals(part))
						{
							state = error;
						}
						else
						{						
							dataValue = part;
							state = matchDataEnd;
						}
						break;
					case matchDataEnd:
						if("]".equals(part))
						{
							state = end;
						}
						else
						{
							state = error;
						}
						break;						
					// Any token after the closing bracket makes the segment invalid.
					case end:
						// anything else is an error
						state = error;
						break;
					default:
						throw new IllegalArgumentException(
								"invalid input: path=" + pathString + "; error in - " + tag);
				}
			}
            
            // the tag could not be parsed
			if(state == error)
			{
				throw new IllegalArgumentException("invalid input: path=" + pathString + "; error in - " + tag);			
			}
			
			if(retVal == null)
			{
				// Plain segments keep matchType -1, which matches neither ATTRIBUTE_MATCH nor
				// ELEMENT_MATCH.
				retVal = new jiXMLPath(tagName, matchType, dataName, dataValue);
			}
			else
			{
				retVal.addChild(new jiXMLPath(tagName, matchType, dataName, dataValue));
			}
		}
		
		return retVal;		
	}
}
