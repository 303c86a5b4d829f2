package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

/**
 * This node is used to represent the values to put into validation checks.
 * 
 */
public class jiValidationValueNode extends jiTranslatableNode {
  
  public static final String TAGNAME = "value";

  public jiValidationValueNode() {
    super(TAGNAME);
    // A rule may hold several value nodes.
    setMultiple(true);
  }

  /**
   * Sets a attribute in this tag.
   * 
   * @param type The type of attribute
   * @param value The value to set
   */
  public void addAttribute(String type, int value) {
    Integer objInt = new Integer(value);
    addAttribute(type, objInt.toString()); 
  } // end addAttribute

  public void addAttribute(String type, String value) {
    super.addAttribute(type, value);
    if("dynamic".equals(type)) {
      // Marks the ancestor three levels up with cdyn="true" when a value is dynamic.
      addParentAttribute(3, "cdyn", "true");
    }
  }
  
  public String getValue() {
    return getText();
  }

  public void setValue(String value) {
    setText(value);
  }
  
  public void setLabel(String label) {
    addAttribute("label", label);
  }
  
  public String getLabel(String defaultLabel) {
    // An explicit label wins over any translation of the value.
    if(isAttributePresent("label")) {
      return getAttribute("label");
    } else {
      return getTranslatedText(defaultLabel);
    }
  }
  
  public void setLabelCode(int code) {
    setTranslationCode(code);
  }
  
  public String getDescription(String defaultDescription) {
    return getTranslatedDescription(defaultDescription);
  }
  
}
