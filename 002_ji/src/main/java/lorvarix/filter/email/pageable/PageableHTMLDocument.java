package lorvarix.filter.email.pageable;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.GapContent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.UndoableEdit;

import ji.document.jiDocumentConfig;

import valritor.logging.jiLogManager;

public class PageableHTMLDocument extends HTMLDocument
{
  // is used to hijack the object tag
  public final static HTML.Tag OBJECT = new Tag("object", false, true);
    
  private String parentId;
  private boolean singlePageView;

  private final boolean DEBUGGING = false;
  private static final java.lang.Class htmlDocumentClass = HTMLDocument.class;
  private static final java.lang.Class cssClass = CSS.class;
  private static Method methodRemoveElements;


  static {
    try {
      // HTMLDocument.removeElements is private, so it is looked up once by reflection and made
      // accessible. If the lookup fails the field stays null and the failure is only logged.
      methodRemoveElements =
        htmlDocumentClass.getDeclaredMethod("removeElements",
                                  new Class[]{Element.class, int.class, int.class});
      methodRemoveElements.setAccessible(true);
    }
    catch (Throwable t) {
      jiLogManager.handleException("", t);
    }
  }


  public PageableHTMLDocument(String config)
  { this(new GapContent(4096), new StyleSheet(), config);
  }


  public PageableHTMLDocument(javax.swing.text.html.StyleSheet styles, String config)
  { this(new GapContent(4096), styles, config);
  }


  public PageableHTMLDocument(Content c, javax.swing.text.html.StyleSheet styles, String config)
  { super(c, styles);

    setSinglePageView(
      jiDocumentConfig.isSet(config, jiDocumentConfig.SINGLE_PAGE_LAYOUT));

    // The "i18n" property is set only in paged view.
    if (!isSinglePageView())
      putProperty("i18n", Boolean.TRUE);
  }


  /**
   * In paged view every branch element is a CSS2BlockElement, which moves its non-inherited CSS2
   * attributes into a local set.
   */
  protected Element createBranchElement(Element parent, AttributeSet a)
  { return isSinglePageView() ?
      super.createBranchElement(parent, a) : new CSS2BlockElement(parent,a);
  }


  /**
   * Returns the document's <code>title</code> property.
   * @return document's content title, <code>null</code> if missing
   */
  public String getDocumentTitle()
  { Object title = getProperty("title");
    return (title != null) ? title.toString() : null;
  }


  /**
   * Sets the document title.<br>
   * First finds <code>title</code> element; if missing adds <code>title</code>
   * element to <code>head</code> of document.
   * @param title the content title
   */
  public void setDocumentTitle(String title)
  { try {
      Element root = getDefaultRootElement();
      Element head = PageableHTMLDocument.findElement(HTML.Tag.HEAD.toString(), root, false);

      if (head != null)
      { Element implied =
          findElement(HTML.Tag.IMPLIED.toString(), head, false);

        if (implied != null)
          if(PageableHTMLDocument.findElement(HTML.Tag.TITLE.toString(), implied, false) == null)
            insertBeforeEnd(implied, "<title>" + title + "</title>");
      }
      else
      { Element body = PageableHTMLDocument.findElement(HTML.Tag.BODY.toString(), root, false);
        String tag = "<head><title>" + title + "</title></head>";
        // No head was found, so a new head with the title goes in before body. If body is also
        // missing, this throws, the exception is dropped and the title property is not set.
        insertBeforeStart(body, tag);
      }

      // The property is updated even when a title element already existed and was left unchanged.
      putProperty("title", title);
    }
    catch(Exception e) {}
  }


  public void addAttributes(Element elem, AttributeSet attrs)
  { if (elem != null && attrs != null)
    try {
      writeLock();
      int offs1 = elem.getStartOffset();
      int offs2 = elem.getEndOffset();

      DefaultDocumentEvent e = new DefaultDocumentEvent(
              offs1, offs2 - offs1, DocumentEvent.EventType.CHANGE);

      MutableAttributeSet originalElementAttribute =
        (MutableAttributeSet)elem.getAttributes();

      // The copied attributes are handed to the undoable edit before they are merged into the
      // element, so the edit holds its own set.
      AttributeSet originalAttributes = attrs.copyAttributes();

      e.addEdit(new AttributeUndoableEdit(elem, originalAttributes, false));
      // The element's attribute set is cast and changed in place; this needs elements whose
      // attributes are mutable, as this document's elements are.
      originalElementAttribute.addAttributes(attrs);
      e.end();

      fireChangedUpdate(e);
      fireUndoableEditUpdate(new UndoableEditEvent(this, e));
    }
    finally
    { writeUnlock();
    }
  }


  public void addEmptyParagraph(BlockElement element, AttributeSet attrs)
  { writeLock();
    MutableAttributeSet attributes = new SimpleAttributeSet();
    attributes.addAttribute(StyleConstants.NameAttribute, HTML.Tag.P);

    // create paragraph element
    BlockElement paragraph = new BlockElement(element, attributes.copyAttributes());

    // create new run element
    attributes.removeAttributes(attributes);
    attributes.addAttribute(StyleConstants.NameAttribute, HTML.Tag.CONTENT);
    // The run spans offsets 0 to 0, so the new paragraph holds no text.
    RunElement run = new RunElement(paragraph, attributes, 0, 0);

    // insert new run element under paragraph
    Element elements[] = new Element[1];
    elements[0] = run;
    paragraph.replace(0, 0, elements);

    // insert new paragraph under <html> element
    elements[0] = paragraph;
    // Index 0 with length 0 inserts the paragraph as the first child of the element without
    // replacing anything.
    element.replace(0, 0, elements);

    writeUnlock();
  }


  private void removeElements(Element elem, int index, int length)
    throws BadLocationException
  {
    if (isSinglePageView())
    {
      // delegate to the HTMLDocument implementation via reflection
      Object[] parameters = new Object[]{elem, new Integer(index),
        new Integer(length)};
      // Single-page view keeps the stock HTMLDocument element handling, so the private superclass
      // removeElements is called through the method looked up in the static block.
      PageableEmailUtils.fireReflectedVoidMethod(this, methodRemoveElements,
        parameters);
    }
    else
    { writeLock();
      int start = elem.getElement(index).getStartOffset();
      // Both offsets come from the first and last removed child, so the range covers all removed
      // children; length must be at least 1, or index + length - 1 points before index.
      int end = elem.getElement(index + length - 1).getEndOffset();

      try
      { Element[] children = new Element[length];
        Element[] removedElems = new Element[0];

        for (int i = 0; i < length; i++)
          children[i] = elem.getElement(index + i);

        DefaultDocumentEvent dde = new DefaultDocumentEvent(start, end - start,
          DocumentEvent.EventType.REMOVE);

        // Perform the actual removal.
        ((BranchElement) elem).replace(index, children.length, removedElems);
        // The edit records the removed children so an undo can put them back under the same parent
        // at the same index.
        dde.addEdit(new ElementEdit(elem, index, children, removedElems));

        // Remove the covered content.
        UndoableEdit u = getContent().remove(start, end - start);

        if (u != null)
          dde.addEdit(u);

        // postRemoveUpdate runs before the event is ended and fired, so listeners see the element
        // structure as it is after the removal.
        postRemoveUpdate(dde);
        dde.end();
        fireRemoveUpdate(dde);

        // An undoable edit is only fired when the content removal returned one.
        if (u != null)
          fireUndoableEditUpdate(new UndoableEditEvent(this, dde));
      }
      finally
      { writeUnlock();
      }
    }
  }


  /**
   * Returns ParserCallback.
   */
  public HTMLEditorKit.ParserCallback getReader(int pos)
  { Object stream = getProperty("stream");

    if (stream instanceof URL)
      setBase((URL) stream);

    return new CustomHTMLReader(pos);
  }


  /**
   * Returns the element with specified name.
   * @param name the element's tag name
   * @param element the root element to start retrieval
   * @param searchUpHierarchy if true, upward search to root is performed
   * @return the first element of the specified name,
   * if missing, then null.
   */
  public static Element findElement(String name, Element element, boolean searchUpHierarchy)
  { Element result = null;

    if (searchUpHierarchy)
    { // upward search to root of document
      // Walks from the given element up through its parents and returns the first with a matching
      // name, including the element itself.
      while (result == null && element != null)
      { if (element.getName().equalsIgnoreCase(name))
          result = element;
        else
          element = element.getParentElement();
      }
    }
    else
    { // downward search from specified element
      // Depth-first search below the given element, which is counted too; names match without
      // regard to case.
      ElementIterator iterator = new ElementIterator(element);
      Element current = iterator.first();

      while (result == null && current != null)
      { if (current.getName().equalsIgnoreCase(name))
          result = current;
        else
          current = iterator.next();
      }
    }

    return result;
  }


  public static int getRowIndex(Element rowElement)
  { Element parent = rowElement.getParentElement();
    Element table = parent.getParentElement();
    int numRows = table.getElementCount();
    int rowIndex;

    // Returns the index of the row's parent within its own parent. If it is not found, the result
    // equals the child count.
    for (rowIndex = 0; rowIndex < numRows; rowIndex++)
      if (table.getElement(rowIndex).equals(parent))
        break;

    return rowIndex;
  }


  /**
   * Returns element's index relative to parent element.
   * @param element child element
   * @return 0 based index
   */
  public static int getElementIndex(Element element)
  { int result = 0;
    Element parent = element.getParentElement();

    if (parent != null)
    { int count = parent.getElementCount();
      int i = 0;

      // If the element is not found among the children, the result equals the child count. An
      // element without a parent gives 0.
      for (; i < count; i++)
      { if (element.equals(parent.getElement(i)))
          break;
      }

      result = i;
    }

    return result;
  }


  /**
   * Returns a Double, parsing specified sizeValue CSS string.<br>
   * Only recognizes pt, px and %, else returns zero.
   */
  public static double parseSizeValue(String sizeValue)
  { double result = 0;
    String s = sizeValue;

    // check known units
    String[] units = {"pt", "px", "%"};
    // Factors by unit: "12pt" gives 12, "10px" gives 13, "50%" gives 0.5. Units are tried in the
    // order shown, and the first one found wins.
    double[] factors = {1d, 1.3d, 1 / 100d};
    int pos = -1;
    boolean found = false;

    for (int i = 0; pos < 0 && i < units.length; i++)
    { pos = s.indexOf(units[i]);

      if (pos > -1)
      { result = Double.valueOf(s.substring(0, pos)).doubleValue() * factors[i];
        found = true;
      }
    }

    if (!found)
    { // check remaining numeric result
      try
      { result = Double.valueOf(sizeValue).doubleValue();
      }
      catch (NumberFormatException ex)
      { result = 0;
      }
    }

    return result;
  }


  // /////////////////////////////////////////////////////////////////////////
  // inner classes
  // /////////////////////////////////////////////////////////////////////////

  /**
   * Parser implementation object.
   */
  public class CustomHTMLReader extends HTMLDocument.HTMLReader
  { AttributeSet styleAttributes;
    Hashtable hijackMap;
    Hashtable tagMap;
    boolean inSpan = false;
    boolean inObject = false;


    public CustomHTMLReader(int offset, int popDepth, int pushDepth,
      HTML.Tag insertTag)
    { this(offset, popDepth, pushDepth, insertTag, true, false, true);
    }


    public CustomHTMLReader(int offset, int popDepth, int pushDepth,
      HTML.Tag insertTag, boolean insertInsertTag, boolean insertAfterImplied,
        boolean wantsTrimmedWhitespace)
    { this(offset);
    }


    public CustomHTMLReader(int offset)
    { super(offset);

      tagMap = new Hashtable();
      tagMap.put(OBJECT, new ObjectAction());
      tagMap.put(HTML.Tag.SPAN, new CharacterActionSpan());
      tagMap.put(HTML.Tag.PARAM, new ParamAction());

      hijackMap = new Hashtable();
      hijackMap.put(HTML.Tag.OBJECT, OBJECT);
    }


    public void handleText(char[] data, int pos)
    {
      // Text inside an object element is dropped; ObjectAction sets and clears this flag.
      if (inObject)
        return;

      super.handleText(data, pos);
    }


    public void handleStartTag(HTML.Tag rtag, MutableAttributeSet attrs, int pos)
    {
      // Hijack object tag.
      if (hijackMap.containsKey(rtag))
        rtag = (HTML.Tag) hijackMap.get(rtag);

      // WORKAROUND for CSS pagination properties
      if (attrs.isDefined(HTML.Attribute.STYLE))
      { // look for style attribute
        String style = (String) attrs.getAttribute(HTML.Attribute.STYLE);

        // The attribute is set to "always" if the property name appears anywhere in the style
        // text, whatever value was written there.
        if (style.indexOf(CSS2.Attribute.PAGE_BREAK_AFTER.toString()) > -1)
          attrs.addAttribute(CSS2.Attribute.PAGE_BREAK_AFTER, "always");

        if (style.indexOf(CSS2.Attribute.PAGE_BREAK_BEFORE.toString()) > -1)
          attrs.addAttribute(CSS2.Attribute.PAGE_BREAK_BEFORE, "always");
      }

      if (rtag == HTML.Tag.SPAN)
      {
        if (attrs.isDefined(HTML.Attribute.STYLE))
        {
          String style = (String) attrs.getAttribute(HTML.Attribute.STYLE);

          // Remove the style directive.
          attrs.removeAttribute(HTML.Attribute.STYLE);

          // Add whatever styleSheet determines style is.
          styleAttributes = getStyleSheet().getDeclaration(style);
          // The inline style is replaced by the style sheet's declarations; CharacterActionSpan
          // also adds them to the character attributes.
          attrs.addAttributes(styleAttributes);
        }
        else
          styleAttributes = null;

        inSpan = true;
        TagAction taction = (TagAction) tagMap.get(rtag);

        if (taction != null)
          taction.start(rtag, attrs);
      }
      else
      {
        if (tagMap.containsKey(rtag))
        { TagAction taction = (TagAction) tagMap.get(rtag);

          if (taction != null)
            taction.start(rtag, attrs);
        }
        else
          super.handleStartTag(rtag, attrs, pos);
      }
    }


    public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
    {
      // Hijack object tag.
      if (hijackMap.containsKey(t))
        t = (HTML.Tag) hijackMap.get(t);

      if (t == HTML.Tag.SPAN)
      {
        // A standalone span toggles: it closes an open span, otherwise it opens one.
        if (inSpan)
          handleEndTag(t, pos);
        else
          handleStartTag(t, a, pos);
      }
      else
      {
        // custom tag actions, e.g. for <param>
        if (tagMap.containsKey(t))
        { TagAction taction = (TagAction) tagMap.get(t);

          if (taction != null)
          {
            // Simple tags with a custom action get start and end together, since no separate end
            // tag follows.
            taction.start(t, a);
            taction.end(t);
          }
        }
        else
          super.handleSimpleTag(t, a, pos);
      }
    }


    public void handleEndTag(HTML.Tag t, int pos)
    {
      // Hijack object tag.
      if (hijackMap.containsKey(t))
        t = (HTML.Tag) hijackMap.get(t);

      if (t == HTML.Tag.SPAN)
      { TagAction taction = (TagAction) tagMap.get(t);

        if (taction != null)
        { inSpan = false;
          taction.end(t);
        }
      }
      else if (tagMap.containsKey(t))
      { // custom tag actions
        TagAction taction = (TagAction) tagMap.get(t);

        if (taction != null)
          taction.end(t);
      }
      else
        super.handleEndTag(t, pos);
    }


    // /////////////////////////////////////////////////////////////////////////
    // Inner classes
    // /////////////////////////////////////////////////////////////////////////

    public class ObjectAction extends BlockAction
    {

      public void start(HTML.Tag t, MutableAttributeSet a)
      {
        // Begin ignoring all text.
        inObject = true;
        super.start(t, a);
      }


      public void end(HTML.Tag t)
      {
        // Stop ignoring text.
        inObject = false;
        super.end(t);
      }
    }


    class CharacterActionSpan extends CharacterAction
    {

      public void start(HTML.Tag t, MutableAttributeSet attr)
      {
        pushCharacterStyle();

        if (attr.isDefined(IMPLIED))
          attr.removeAttribute(IMPLIED);

        // store the tag's attributes under the tag key
        charAttr.addAttribute(t, attr.copyAttributes());

        if (styleAttributes != null)
        {
          // Add the attributes StyleSheet depicts.
          charAttr.addAttributes(styleAttributes);
        }

        // remove the span key again
        if (charAttr.isDefined(HTML.Tag.SPAN))
          charAttr.removeAttribute(HTML.Tag.SPAN);
      }


      public void end(HTML.Tag t)
      {
        popCharacterStyle();
      }
    }


    /**
     * WORKAROUND for param tag - adds parameters found to previous tag
     */
    class ParamAction extends SpecialAction
    {

      public void start(HTML.Tag t, MutableAttributeSet a)
      {
        if (t == HTML.Tag.PARAM)
        { addParameter(a);
        }
        else
          super.start(t, a);
      }


      public void end(HTML.Tag t)
      {
        if (t != HTML.Tag.PARAM)
          super.end(t);
      }


      void addParameter(AttributeSet a)
      {
        String nameAtt = (String) a.getAttribute(HTML.Attribute.NAME);
        String valueAtt = (String) a.getAttribute(HTML.Attribute.VALUE);

        if (nameAtt != null && valueAtt != null)
        { // access the previous tag's attrs and add this name/value pair as
          // an attribute named "param:" plus the parameter name
          MutableAttributeSet previousAttrs =
            (MutableAttributeSet) parseBuffer.lastElement().getAttributes();

          previousAttrs.addAttribute("param:" + nameAtt, valueAtt);
        }
      }
    }


  } // class CustomHTMLReader


  /**
   * BlockElement with CSS2 attributes support.
   */
  public class CSS2BlockElement extends BlockElement
  { protected SimpleAttributeSet localAttributes;


    public CSS2BlockElement(Element parent, AttributeSet attributeSet)
    { super(parent, attributeSet);

      // Only CSS2 attributes that are not inherited are moved into localAttributes, so child
      // elements do not pick them up from this element's set. They are removed from the element's
      // own attributes, which needs the document's write lock.
      for (Enumeration n = attributeSet.getAttributeNames();
        n.hasMoreElements();)
      { Object nextKey = n.nextElement();

        if (nextKey instanceof CSS2.Attribute)
        { CSS2.Attribute key = (CSS2.Attribute) nextKey;

          if (!key.isInherited())
          { if (localAttributes == null)
              localAttributes = new SimpleAttributeSet();

            // move attribute from parents attributes to local attributes
            localAttributes.addAttribute(key, attributeSet.getAttribute(key));
            removeAttribute(key);
          }
        }
      }
    }


    public AttributeSet getLocalAttributes()
    { return localAttributes;
    }


  } // class CSS2BlockElement


  public static class Tag extends HTML.Tag
  {

    /**
     * Constructs a new HTML.Tag with the specified string representation.
     *
     * @param id     id for this tag
     * @param block  indicating if this is a block tag
     * @param unpair indicating if the html tag doesn't consist of pairs
     */
    public Tag(String id, boolean block, boolean unpair)
    {
      super(id, block, unpair);
    }
  }
  public boolean isSinglePageView()
  {
    return singlePageView;
  }
  public void setSinglePageView(boolean singlePageView)
  {
    this.singlePageView = singlePageView;
  }
} // class PageableHTMLDocument
