/*
 * Holds a "documentParameter" list whose parameter children are jiEncParameter nodes: the
 * constructor registers that class for the parameter tag, and addParameter builds one from a name
 * and a value, then adds it.
 */
package ji.parser.xml.tag;

public class jiDocumentParameterNode extends jiParameterList implements jiDocumentParameterNodeInterface
{
    private static final long serialVersionUID = -3599902516833911826L;
    
	public final static String TAGNAME = "documentParameter";
	private final static Object[][] classArgs = 
	{ 
	   {"parameter", new jiEncParameter().getClass()}
	};
   
	/**
	 * Construct a jiDocumentParameterNode
	 */
	public jiDocumentParameterNode()
	{
	   super(TAGNAME);
	   setTagClasses(classArgs);
	}
	
	@Override
	public void addParameter(String name, String value) throws Exception
	{
	    jiParameter parm = new jiEncParameter();
	    parm.setName(name);
	    parm.setValue(value);
	    addNode(parm);
	}

}
