/*
 * Holds the parameter children of a parameterList element and gives name-to-value lookups over
 * them. Lookups use a case-sensitive map that getPropertyMap builds on first use from every
 * parameter child node. Once the map exists, addNode keeps it current by putting in each new named
 * parameter. Parameters added before the first lookup are picked up by that build instead.
 */
package ji.parser.xml.tag;

import java.util.List;

import ji.parser.xml.jiXMLNode;
import ji.util.jiCaseSensitivePropertyMap;

public class jiParameterList extends jiXMLNode {

  private static final long serialVersionUID = -5556562731004096739L;
  public static final String TAGNAME = "parameterList";
  
  /**
   * Maps the parameter child tag to jiParameter; the constructor registers this table through
   * setTagClasses.
   */
  private static final Object classArgs[][] = {
    {"parameter", new jiParameter().getClass()},
  };
  
  private jiCaseSensitivePropertyMap parameterMap;
  
  public jiParameterList(String tag) {
    super(tag);
    setTagClasses(classArgs);
  }
  
  public jiParameterList() {
    this(TAGNAME);
  }

  @Override
  public boolean equals(Object object) {
    return object instanceof jiParameterList;
  }
  
  public synchronized void addNode(jiXMLNode node) {
    super.addNode(node);
    if (node instanceof jiParameter) { 
      jiParameter param = (jiParameter)node;
      if (param.getName() != null) {
        // Skipping an unbuilt map loses nothing, because the first getPropertyMap call reads all
        // parameter children.
        if (parameterMap != null) {
          parameterMap.put(param.getName(), param.getValue());
        }
      }
    }
  }
  
  public void addParameter(String name, String value) throws Exception {
    jiParameter newParm = new jiParameter();
    newParm.setName(name);
    newParm.setValue(value);
    addNode(newParm);
  }
  
  public boolean isParameterPresent(String name) {
    if (parameterMap == null) {
      // Called only to build the map; its return value is not needed here.
      getPropertyMap();
    }
    return parameterMap.containsKey(name);
  }
  
  public String getParameterValue(String name) {
    return getPropertyMap().getProperty(name);
  }
  
  public jiCaseSensitivePropertyMap getPropertyMap() {
    
    if (parameterMap == null) {
      parameterMap = new jiCaseSensitivePropertyMap();
    
      jiParameter currentParm = null;
      List<jiParameter> parmList = (List<jiParameter>) (List<?>) getNodeList("parameter");
      for (int i = 0; i < parmList.size(); i++) {
        currentParm = parmList.get(i);
        parameterMap.put(currentParm.getName(), currentParm.getValue());
      }
    }

    return parameterMap;
  }
  
}
