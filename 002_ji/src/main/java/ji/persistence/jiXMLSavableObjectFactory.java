/*
 * Fills a jiXMLNode tree from XML by acting as the event handler for jiParser, and writes a
 * savable object back out as XML. A stack of open nodes drives parsing. The first start tag must
 * match the preset root node's tag, and later start tags go to the top node's handleTag. Each end
 * tag pops its node and deletes it when an optional NodeFilter rejects it. rootNode and
 * objectStack are reset by each parse entry point and shared by all handler methods.
 */
package ji.persistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Stack;

import ji.parser.xml.NodeFilter;
import ji.parser.xml.jiParser;
import ji.parser.xml.jiXMLDocHandler;
import ji.parser.xml.jiXMLNode;

/**
 * Initialize <code>SavableObject</code> using XML as portable format.
 */

public class jiXMLSavableObjectFactory implements jiSavableObjectFactory, jiXMLDocHandler
{
  private NodeFilter nodeFilter;
  private jiXMLNode rootNode;
  private Stack objectStack;


  private static final boolean DEBUG = false;

  public jiXMLSavableObjectFactory(NodeFilter nodeFilter)
  {
    this.nodeFilter = nodeFilter;
  }

  /**
   * Fills the given root in place and returns that same node; the stream is decoded as UTF-8.
   */
  public static jiXMLNode loadXML(jiXMLNode rootNode, InputStream xmlStream, NodeFilter nodeFilter) throws Exception
  {
    jiXMLSavableObjectFactory f = new jiXMLSavableObjectFactory(nodeFilter);
    f.parseNode(rootNode, xmlStream);
    return rootNode;
  }

  /**
   * Only resets the parse state; no input is read here.
   */
  public void parseNode(jiXMLNode _rootNode)
  {
    rootNode = _rootNode;
    objectStack = new Stack();
  }


  public void parseNode(jiXMLNode _rootNode, InputStream xmlStream) throws Exception
  {
    InputStreamReader in = null;
    try {
      in = new InputStreamReader(xmlStream,"UTF-8");
      rootNode = _rootNode;
      objectStack = new Stack();
      jiParser.parse(this, in);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * Only opening the file can throw here, since the stream overload catches its own errors; in
   * that case a fresh object from create(getExternalId()) is marked DATA_STORE_ERROR.
   */
  public jiSavableObject readObject(jiSavableObject sobj, File f)
  {
     FileInputStream in = null;
     jiSavableObject ret = null;
     try {
        ret = readObject(sobj, in = new FileInputStream(f));
     } catch (Exception e) {
       e.printStackTrace();
       if (ret == null) {
         try {
           ret = sobj.create(sobj.getExternalId());
         } catch (Exception e1) {
           e1.printStackTrace();
         }
         ret.setDataStoreError();
       }

     }
     return ret;
  }

  public jiSavableObject readObject(jiSavableObject _sobj, InputStream in)
  {
    jiSavableObject sobj = _sobj;
    BufferedReader r = null;
    try {
       sobj = _sobj.create(_sobj.getId());
       // Decodes with the platform default charset, unlike parseNode, which uses UTF-8.
       r = new BufferedReader(new InputStreamReader(in));
       rootNode = sobj.getRootNode();
       objectStack = new Stack();
       jiParser.parse(this, r);
       // Reached only when parsing completes; any exception instead leaves the returned object
       // with DATA_STORE_ERROR and whatever nodes were added before the failure.
       sobj.setNormal();

     } catch (Exception e) {
       sobj.setDataStoreError();
       e.printStackTrace();

     } finally {
       if (r != null) {
         try {
           r.close();
         } catch (IOException e) {
           e.printStackTrace();
         }
       }
     }
    return sobj;
  }


  public void endDocument()
  {
  }



  public void endElement(String tagName) throws Exception
  {
    final jiXMLNode xmlobj = (jiXMLNode)objectStack.peek();
    if (DEBUG) System.err.println(" end "+tagName);
    if (  xmlobj == null) {
       throw new IllegalStateException("Malformed document: no opening tag present for "+tagName);
    }

    // Children for which handleTag returned null are never pushed, so their end tags are checked
    // against the enclosing node's isOwnTag.
    if (xmlobj.isOwnTag(tagName)) {

      objectStack.pop();
      if (nodeFilter != null) {

        // Filtering runs when the node closes, after all its children have been handled, so the
        // filter sees the complete node.
        if (!nodeFilter.accept(xmlobj)) {
          xmlobj.delete();
        }
      }
    } else {
      throw new IllegalArgumentException("Malformed document: expected "+
        xmlobj.getTagName()+" but got "+tagName);
    }

  }



  public void startDocument() throws Exception
  {
  }


  public void startElement(String tagName, Map<String, String> attr) throws Exception
  {
    jiXMLNode parent = null;

    if (!objectStack.isEmpty()) {
      parent = (jiXMLNode)objectStack.peek();
    }

    // The first start tag must name the root's tag; its attributes are merged into the existing
    // root node instead of creating a new one.
    if ( parent == null )
    {
      if ( rootNode.getTagName().equals(tagName) ) {
        if (DEBUG) System.err.println(" found root node "+tagName);
        objectStack.push(rootNode);

        rootNode.addAttributes(attr);

      } else {
        throw new IllegalArgumentException("Invalid document.");
      }
    } else {
    	 if (DEBUG) System.err.println(" found child node "+tagName+" parent is "+parent.getTagName());
    	 jiXMLNode child = parent.handleTag(tagName, attr);
    	 if (child != null) objectStack.push(child);
    }
  }


  public void text(String text) throws Exception
  {
    jiXMLNode parent = null;
    if (!objectStack.isEmpty()) {
      parent = (jiXMLNode)objectStack.peek();
    }

    // Text outside any open element goes to the root node.
    if (parent == null)
    {
      rootNode.handleText(text);
    }
    else
    {
       parent.handleText(text);
    }


  }




  public void saveObect(jiSavableObject sobj, OutputStream out) throws Exception
  {

    PrintWriter pw = null;
    try {
      pw = new PrintWriter(out);
      sobj.toXML(pw);
      pw.flush();
      // Status becomes NORMAL only if toXML returns without throwing; closing pw also closes out.
      sobj.setNormal();
    } finally {
        if (pw != null) pw.close();
    }
  }
}
