/*
 * Models a named parameter element with name, value and description children; the name and the
 * value fall back to same-named attributes when the child text is absent. A value is either
 * single, replaced by setValue, or, once setMultiValue(true) is called, a list that setValue and
 * addValue append to. The "multiple" attribute is mirrored into the node's multiple setting when
 * it is added or removed.
 */
package ji.parser.xml.tag;

import ji.parser.xml.jiXMLNode;
import ji.parser.xml.type.jiSelectiveMultiChildNode;

public class jiParameter extends jiSelectiveMultiChildNode
{
    private static final long serialVersionUID = -975785897617613101L;
    public final static String TAGNAME = "parameter";
    /**
     * Binds the name, value and description child tags to their node classes.
     */
    private final static Object[][] classArgs = 
    { 
        { jiNameNode.TAGNAME,        new jiNameNode().getClass()},
        { "value",                   new jiValueNode().getClass()},
        { jiDescriptionNode.TAGNAME, new jiDescriptionNode().getClass()}        
    };

    private static final String TYPE = "type";
    private static final String DISPLAY = "display";
    private static final String LOCALIZE_KEY = "i18n";
    private static final String LABEL = "label";

    /**
     * Allows jiParameter to have multiple values
     */
    private boolean multiValue;

    /**
     * Construct a jiParameter with setMultiple true and multiValue false.
     */
    public jiParameter()
    {
        super(null, TAGNAME);
        setTagClasses(classArgs);

        // The parameter itself is marked multiple, while multiValue starts false, so setValue sets
        // text rather than appending until setMultiValue(true) is called.
        setMultiple(true);
        multiValue=false;
    }

    public void setMultiValue(boolean flag)
    {
        multiValue=flag;
    }

    @Override
    public synchronized void addNode(jiXMLNode node)
    {
        // Only value children added after setMultiValue(true) are marked multiple, so call it
        // before adding values.
        if(multiValue && "value".equals(node.getTagName()))
        {
            node.setMultiple(true);
        }

        super.addNode(node);
    }

   @Override
   public void addAttribute(String name, String value)
    {
        if("multiple".equals(name))
        {
            // new Boolean(value) is true only for "true", ignoring case; any other text or null
            // turns multiple off, and the attribute is still stored.
            if(new Boolean(value).booleanValue())
            {
                setMultiple(true);
            }
            else
            {
                setMultiple(false);
            }
        }
        super.addAttribute(name, value);
    }

    @Override
    public boolean removeAttribute(String name)
    {
        if("multiple".equals(name))
        {
            // Dropping the attribute resets the node to not multiple.
            setMultiple(false);
        }
        return super.removeAttribute(name);
    }

    public String getType()
    {
        return this.getAttribute(TYPE);
    }

    public String getKey()
    {
        return this.getAttribute(LOCALIZE_KEY);
    }

    public String getLabel()
    {
        return this.getAttribute(LABEL);
    }

    public boolean isDisplay()
    {
        return this.getAttributeBoolean(DISPLAY);
    }

    /**
     * getName.
     * 
     * @returns String just the Name not the name=value
     */
    @Override
    public String getName()
    {
        // Prefers the name child's text and falls back to a name attribute when that text is null.
        String ret = this.getText(jiNameNode.TAGNAME);
        if(ret == null)
        {
            ret = this.getAttribute("name");
        }

        return ret;
    }

    public void setName(String name) throws Exception
    {
        this.setText(jiNameNode.TAGNAME, name);
    }

    public String getValue()
    {
        String ret = this.getText("value");
        if(ret == null)
        {
            ret = this.getAttribute("value");
        }
        return ret;
    }

    public String[] getValues()
    {
        String[] ret = this.getNodeValues("value");
        // When getNodeValues returns null and a value attribute exists, returns a one-element
        // array holding that attribute; otherwise the node values, possibly null, are returned.
        if(ret == null && this.isAttributePresent("value"))
        {
            ret = new String[] { this.getAttribute("value") };
        }
        return ret;
    }


    @Override
    public boolean getBooleanValue()
    {
        return  getBooleanValue("value");
    }
    
    @Override
    public int getIntValue(int defaultValue)
    {
        return getIntValue("value", defaultValue);
    }

    public void setValue(String val) throws Exception
    {
        // With multiValue on, each call appends another value child; otherwise the single value
        // child's text is set.
        if((multiValue))
        {
            addValue(val);
        }
        else
        {
            this.setText("value", val);
        }
    }

    public void addValue(String val) throws Exception
    {
        // Rejects appending unless setMultiValue(true) has been called.
        if( ! multiValue)
        {
            throw new Exception("parameter: node not configured to accept multiple values.");
        }
        jiValueNode valNode = new jiValueNode();
        valNode.setText(val);
        addNode(valNode);
    }

    /**
     * getDescription.
     * @return String
     */
    public String getDescription()
    {
      return this.getText(jiDescriptionNode.TAGNAME);
    }

    public void setDescription(String desc)throws Exception
    {
        this.setText(jiDescriptionNode.TAGNAME, desc);
    }

    /**
     * Determine if two jiParameter objects are equivalent.
     *
     * Two jiParameter objects are equal if their getName() method returns the
     * same result.
     */
    public boolean equals(Object obj)
    {
        // Requires the inherited equality first, then, for jiParameter arguments, also compares
        // names with the inherited two-argument equals.
        boolean ret = super.equals(obj);
        if(ret)
        {
            if(obj instanceof jiParameter)
            {
                ret = equals(this.getName(), ((jiParameter)obj).getName());
            }
        }
        return ret;
    }
}
