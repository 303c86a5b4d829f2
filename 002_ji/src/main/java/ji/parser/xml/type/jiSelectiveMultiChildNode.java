package ji.parser.xml.type;

import java.util.HashSet;

import ji.parser.xml.jiXMLNode;

/**
 * This class extends the normal xml handler to provide access to 
 * being able to set multiple nodes of the same type all within 
 * this node.
 *
 */
public abstract class jiSelectiveMultiChildNode extends jiXMLNode {

  /**
   * Tag names whose children may repeat; subclasses fill this before children are added.
   */
  protected HashSet multipleChildTagTypes = new HashSet();
  
  public jiSelectiveMultiChildNode(jiXMLNode parent, String name) {
    super(parent,name);
  }
  
  
  public jiSelectiveMultiChildNode(String name) {
    this(null,name);
  }
  
  
  /**
   * Specifically overridden, this will make sure that the applied node 
   * is set to be allowed to have multiple added if its tag type is listed
   * in multipleChildTagTypes. then it will add the node to this node,
   */
  public synchronized void addNode(jiXMLNode child) {
    // Only listed tag names are marked multiple; other children keep the default.
    if(multipleChildTagTypes.contains(child.getTagName())) {
      child.setMultiple(true);
    }
    super.addNode(child);
  }
  
  
} // end jiSelectiveMultiChildNode
