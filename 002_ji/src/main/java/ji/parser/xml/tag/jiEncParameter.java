package ji.parser.xml.tag;

/**
 * Parameter whose "value" child is mapped to jiEncValue instead of the plain value node.
 */
public class jiEncParameter extends jiParameter
{
    private final static Object[][] classArgs = 
    { 
        {"value", new jiEncValue().getClass()}
    };
    
    /**
     * Construct a jiEncParameter whose value is held in a jiEncValue.
     */
    public jiEncParameter()
    {
        super();
        setTagClasses(classArgs);
    }
    
    /**
     * Determine if two jiEncParameter objects are equivalent.
     * 
     * Two jiEncParameter objects are equal if their getName() method returns the
     * same result.
     */
    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }
}
