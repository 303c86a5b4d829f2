package ji.parser.xml.tag;

import java.util.List;

import ji.parser.xml.jiXMLNode;

/**
 * One validation rule; its kind is held in the "type" attribute and compared with the type
 * constants below.
 */
public class jiValidationNode extends jiXMLNode {
  
  protected static final String typeName = "type";
  
  public static final String typeContains = "contains";
  public static final String typeNotContains = "notcontains";
  public static final String typePattern = "pattern";
  public static final String typeNotPattern = "notpattern";
  public static final String typeEqual = "equal";
  public static final String typeNotEqual = "notequal";
  public static final String typeMinLength = "minLength";
  public static final String typeMaxLength = "maxLength";
  public static final String typeRequired = "required";
  public static final String typeIncludes = "includes";
  public static final String typeExcludes = "excludes";
  public static final String typeOr = "or";
  public static final String typeNotOr = "nor";
  public static final String typeIf = "if";
  
  public static final String TAGNAME = "validation";

    /**
     * Values, descriptions and message codes inside a rule are built as these node classes.
     */
    private static final Object classArgs[][] = {
      {jiValidationValueNode.TAGNAME, new jiValidationValueNode().getClass()},
      {"description",new jiDescriptionNode().getClass()},
      {"messageCode",new jiMessageCode().getClass()},
    };
    
  public jiValidationNode() {
    this(TAGNAME);
  }
  
  public jiValidationNode(String tag) {
    super(tag);
    setTagClasses(classArgs);
    // Several validation rules may sit under the same parent.
    setMultiple(true);
  }
  
  public String getType() {
    return getAttribute(typeName);
  }
  
  public void setType(String type) {
    setAttribute(typeName, type);
  }
  
  /**
   * Exact, case-sensitive comparison; a rule with no type matches nothing, including a null
   * argument.
   */
  public boolean isType(String type) {
    String myType = getType();
    if (myType != null) {
      return myType.equals(type);
    } else {
      return false;
    }
  }
  
  public int getTranslationCode() {
    return getAttributeInt("i18n");
  }
  
  public int getErrorCode() {
    // Returns -1 when no messageCode child is present.
    return getIntValue("messageCode", -1);
  }
  
  /**
   * Checks to see if the passed value is listed in one of the value
   * fields in this rule.  If so, it returns the translation code 
   * for the field.  If values exist but none matches, it returns -2;
   * if the value is null or there are no values, it returns -1.
   * 
   * @param value the value to check for being listed.
   * 
   * @return the translation code for the value, -2 if not listed or -1 if none set.
   */
  public int isValueListed(String value) {
    int code = -1;
    if (value != null) {
      List nodes = getNodeList(jiValidationValueNode.TAGNAME);
      jiXMLNode node;
      int size = nodes.size();
      for (int i = 0; i < size; i++) {
        // Reset to -2 on each pass so that -2 means values exist but none matched, while -1 is
        // left only when there are no values.
        code = -2;
        node = (jiXMLNode) nodes.get(i);
        if (value.equals(node.getText())) {
          // Returns the value's i18n attribute, so the result may be any code rather than a
          // listed/not listed flag.
          return node.getAttributeInt("i18n");
        }
      }
    }
    return code;
  } // end isValueListed
  
  /**
   * Checks to see if the passed text contains any of the value fields
   * in this rule.
   * 
   * @param text the text to check for containing a given value.
   * 
   * @return true if the text contains one of the values.
   */
  public boolean isValuesContainedWithin(String text) {
    boolean contained = false;
    if (text != null) {
      List nodes = getNodeList(jiValidationValueNode.TAGNAME);
      jiXMLNode node;
      int size = nodes.size();
      for (int i = 0; i < size; i++) {
        node = (jiXMLNode) nodes.get(i);
        // A value node with empty text is contained in any text, so the rule then always matches.
        if (text.indexOf(node.getText()) != -1) {
          return true;
        }
      }
    }
    // Always false here; a match returns true from inside the loop.
    return contained;
  } // end isValuesContainedWithin

  /**
   * Returns the values of this node.
   * 
   * @return the list of values.
   */
  public List getValues() {
    return getNodeList(jiValidationValueNode.TAGNAME);
  } // end getValues

  public synchronized void addNode(jiXMLNode node) {
    // Children of an "or" rule are marked indexed. The type attribute must therefore be set before
    // children are added, or earlier children stay unindexed.
    if (typeOr.equals(getAttribute(typeName))) {
      node.setIndexed(true);
    }
    super.addNode(node);
  }

} // end jiValidationNode
