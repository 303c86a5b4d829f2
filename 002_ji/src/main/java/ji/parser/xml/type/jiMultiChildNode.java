package ji.parser.xml.type;

import ji.parser.xml.jiXMLNode;

/**
 * This class extends the normal xml handler to provide access to 
 * being able to set multiple nodes of the same type all within 
 * this node.
 *
 */
public abstract class jiMultiChildNode extends jiXMLNode {
  
  public jiMultiChildNode(jiXMLNode parent, String name) {
    super(parent,name);
  }
  
  
  public jiMultiChildNode(String name) {
    super(name);
  }
  
  
  /**
   * Specifically overridden, this will make sure that the applied node 
   * is set to be allowed to have multiple added. then it will add
   * the node to this node,
   */
  public synchronized void addNode(jiXMLNode child) {
    // Every child becomes a multiple node before it is added, so repeated tags of the same name
    // are allowed.
    child.setMultiple(true);
    super.addNode(child);
  }
  
  
} // end jiMultiChildNode
