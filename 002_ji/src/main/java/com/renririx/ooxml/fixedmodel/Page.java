/*
 * Collects the drawable elements of one laid-out page in a MultiMap keyed by integer layer, along
 * with wrap rectangles, footnote lines and numbering data. Callers add elements either under an
 * explicit layer or through the element's layer type, which is mapped to a body or a running
 * header/footer layer. render then sorts each layer's list by Element's ordering and draws each
 * element, handing it this page. getParagraphsText walks the same map to gather the ParagraphText
 * objects behind plain text and behind text inside DrawingML and VML shapes. isEmpty tests a
 * rectangle against every element's bounds.
 */
package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.Content;
import com.renririx.ooxml.dml.Group;
import com.renririx.ooxml.dml.Shape;
import com.renririx.ooxml.dmlrenderer.DmlElement;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.layoutengine.TextLine;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.vmlrenderer.VMLElement;
import com.renririx.util.datatypes.MultiMap;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A Page holds all drawn elements for this page, grouped by layer.
 **/

public class Page {
	// Line elements should be rendered behind other elements in this layer
	public static final int LINE_LAYER = 0;
	// Shaded elements should be rendered behind borders and text.
	public static final int SHADING_LAYER = 110;
	// Border elements should be rendered behind text.
	public static final int BORDERS_LAYER = 111;
	// text elements should be rendered behind shape but in front of shading and
	// borders.
	public static final int TEXT_LAYER = 120;
	// Preceding elements elements should be rendered behind text.
	public static final int BEHIND_TEXT_LAYER = 100;
	// Following elements should be rendered in front of text.
	public static final int INFRONT_TEXT_LAYER = 150;

	// Line elements in footer should be rendered behind other elements in this
	// layer
	public static final int FOOTER_LINE_LAYER = 0;
	// Shaded elements in footer should be rendered behind borders and text.
	public static final int FOOTER_SHADING_LAYER = 50;
	// Border elements in footer should be rendered behind text.
	public static final int FOOTER_BORDERS_LAYER = 60;
	// text elements in footer should be rendered behind shape but in front of
	// shading and borders.
	public static final int FOOTER_TEXT_LAYER = 60;
	// Preceding elements in footer should be rendered behind text.
	public static final int FOOTER_BEHIND_TEXT_LAYER = 20;
	// Following elements in footer should be rendered in front of text.
	public static final int FOOTER_INFRONT_TEXT_LAYER = 80;

	/**
	 * Sits above all footer layers (20 to 80) and below the lowest body layer (100).
	 */
	public static final int HEADER_FOOTER_SHADING_LAYER = 90;

	/**
	 * Number given at construction; the section fields below stay -1 and false until their setters
	 * are called.
	 */
	private int num = -1;
	private int sectionIndex = -1;
	private int pageNumInSection = -1;
	private boolean useSectionNumbering = false;
	private Document document = null;
	// Holds elements for this page
	private final MultiMap elements = new MultiMap();
	/**
	 * May be left null by the two-argument constructor until setDrawingSurface is called.
	 */
	private DrawingSurface pageSurface;
	/**
	 * Grows through addWrapRectanglesToPage; the getter returns this same list, so callers see
	 * later additions.
	 */
	private ArrayList<Rectangle2D> pageWrapRectangles = new ArrayList<Rectangle2D>();
	/**
	 * Filled by addWrapRectanglesForTableToPage, or replaced outright by its setter.
	 */
	private ArrayList<Rectangle2D> pageWrapRectanglesForTable = new ArrayList<Rectangle2D>();
	// footnote lines for this page
	private ArrayList<TextLine> pageFootnotes = new ArrayList<TextLine>();
	/**
	 * setForwardReference can only turn this on; nothing in this class clears it.
	 */
	private boolean forwardReferenceFlag = false;
	/**
	 * Raised one at a time by incrementNoOfLines; there is no setter or reset.
	 */
	private int noOfLines = 0;

	/**
	 * Stays -1 until setPageNumberFormat is called.
	 */
	private int pageNumberFormat = -1;

	public Page(int num, Document document) {
		super();
		this.num = num;
		this.document = document;
	}

	public Page(int num, Document document, DrawingSurface pageSurface) {
		super();
		this.num = num;
		this.document = document;
		this.pageSurface = pageSurface;
	}

	public void setDrawingSurface(DrawingSurface pageSurface) {
		this.pageSurface = pageSurface;
	}

	public DrawingSurface getDrawingSurface() {
		return pageSurface;
	}

	/**
	 * adds an element to page
	 * 
	 * @param pe
	 *            (Element)
	 */
	public void addElement(Element pe, int layer) {
		// A null element is dropped so no layer list ever holds null, which render and isEmpty
		// depend on when they dereference entries.
		if (pe == null)
			return;
		// Duplicate calls with the same element add it again; the map keeps every value put under
		// a key.
		elements.put(new Integer(layer), pe);
	}

	/**
	 * adds an ArrayList of elements to page
	 * 
	 * @param al
	 *            (ArrayList)
	 */
	public void addElements(ArrayList<Element> al, int layer) {
		// A null list is ignored; a list containing nulls is not filtered here, unlike the
		// single-element overload.
		if (al == null)
			return;
		// Adds all elements of al to the elements map.
		for (int i = 0; i < al.size(); i++) {
			Element pe = al.get(i);
			elements.put(new Integer(layer), pe);
		}
	}

	public void addElement(Element pe, boolean isRunningHeaderFooter) {
		if (pe == null)
			return;
		// Maps the element's own layerType to a layer: 1 text, 2 behind text, 3 in front of text,
		// 4 shading, 5 borders, anything else text. For example, layerType 4 lands on 110 in the
		// body but on 50 in a running header/footer.
		int layer;
		int layerType = pe.layerType;
		if (isRunningHeaderFooter) {
			switch (layerType) {
			case 1:
				// FOOTER_TEXT_LAYER and FOOTER_BORDERS_LAYER share the value 60, so header/footer
				// text and borders end up in one list whose order comes only from Element's
				// compareTo.
				layer = FOOTER_TEXT_LAYER;
				break;
			case 2:
				layer = FOOTER_BEHIND_TEXT_LAYER;
				break;
			case 3:
				layer = FOOTER_INFRONT_TEXT_LAYER;
				break;
			case 4:
				layer = FOOTER_SHADING_LAYER;
				break;
			case 5:
				layer = FOOTER_BORDERS_LAYER;
				break;
			default:
				layer = FOOTER_TEXT_LAYER;
			}
		} else {
			switch (layerType) {
			case 1:
				layer = TEXT_LAYER;
				break;
			case 2:
				layer = BEHIND_TEXT_LAYER;
				break;
			case 3:
				layer = INFRONT_TEXT_LAYER;
				break;
			case 4:
				layer = SHADING_LAYER;
				break;
			case 5:
				layer = BORDERS_LAYER;
				break;
			default:
				layer = TEXT_LAYER;
			}
		}
		// Only one put happens per call, after the switch has chosen exactly one layer.
		elements.put(new Integer(layer), pe);
	}

	public void addElements(ArrayList<Element> al, boolean isRunningHeaderFooter) {
		if (al == null)
			return;
		// Each element goes through addElement, so nulls inside the list are skipped and each one
		// gets its own layerType mapping.
		for (int i = 0; i < al.size(); i++) {
			Element pe = al.get(i);
			addElement(pe, isRunningHeaderFooter);
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public MultiMap getElements() {
		return elements;
	}

	/**
	 * renders all elements of this page.
	 * 
	 * @param g
	 *            Graphics for painting
	 */
	public void render(Graphics2D g, RenderingContext rc) {
		// Nothing is drawn when the page has no elements or no Graphics2D is supplied.
		if (this.elements == null)
			return;
		if (this.elements.size() == 0)
			return;

		if (g == null)
			return;
		// Layers are drawn in the order keySet returns them, so a later layer paints over an
		// earlier one.
		ArrayList keys = this.elements.keySet();
		for (int i = 0; i < keys.size(); i++) {
			Integer curKey = (Integer) keys.get(i);
			ArrayList curVals = (ArrayList) this.elements.get(curKey);
			// Sorting the list obtained from the map orders elements within one layer before they
			// are drawn.
			Collections.sort(curVals); // see compareTo() in Element
			Iterator ite = curVals.iterator();
			while (ite.hasNext()) {
				Element ell = (Element) ite.next();
				// Each element receives this page, so it can read page state such as the number or
				// document while drawing.
				ell.render(g, rc, this);
			}
		}
	}

	public int getNum() {
		return num;
	}

	public Document getDocument() {
		return document;
	}

	public boolean hasForwardReference() {
		return forwardReferenceFlag;
	}

	public void setForwardReference() {
		this.forwardReferenceFlag = true;
	}

	public void addWrapRectanglesToPage(ArrayList<Rectangle2D> rectList) {
		if (rectList == null)
			return;
		this.pageWrapRectangles.addAll(rectList);
	}

	public void addWrapRectanglesForTableToPage(ArrayList<Rectangle2D> rectList) {
		if (rectList == null)
			return;
		this.pageWrapRectanglesForTable.addAll(rectList);
	}

	public ArrayList<Rectangle2D> getPageWrapRectangles() {
		return pageWrapRectangles;
	}

	public void addFootnoteLinesToPage(ArrayList<TextLine> lines) {
		if (lines == null)
			return;
		this.pageFootnotes.addAll(lines);
	}

	public ArrayList<TextLine> getPageFootnotes() {
		return pageFootnotes;
	}

	public void setPageFootnotes(ArrayList<TextLine> pageFootnotes) {
		this.pageFootnotes = pageFootnotes;
	}

	public int getSectionIndex() {
		return sectionIndex;
	}

	public void setSectionIndex(int sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

	public int getPageNumInSection() {
		return pageNumInSection;
	}

	public void setPageNumInSection(int pageNumInSection) {
		this.pageNumInSection = pageNumInSection;
	}

	public boolean isUseSectionNumbering() {
		return useSectionNumbering;
	}

	public void setUseSectionNumbering(boolean useSectionNumbering) {
		this.useSectionNumbering = useSectionNumbering;
	}

	public ArrayList<ParagraphText> getParagraphsText() {
		// A HashSet collapses repeats; ParagraphText does not override equals or hashCode, so two
		// entries are the same only if they are the same object.
		HashSet<ParagraphText> paragraphsTextSet = new HashSet<ParagraphText>();
		ArrayList<ParagraphText> paragraphsTextList = new ArrayList<ParagraphText>();
		int levelIndex = 0;
		// The loop stops after visiting this many present keys.
		int numberOfLevels = this.elements.size();
		int keyIndex = 0;
		// keys are probed in ascending order until every present level has been visited
		while (levelIndex < numberOfLevels) {
			// Probing starts at 0 and rises by one, so only keys of zero and above are reached.
			// For example, with keys {0, 120}, keys 1 to 119 are probed and skipped before 120 is
			// visited.
			Integer curKey = new Integer(keyIndex++);
			if (!this.elements.containsKey(curKey))
				continue;
			Collection levelElements = this.elements.get(curKey);
			for (Iterator ite = levelElements.iterator(); ite.hasNext();) {
				Element element = (Element) ite.next();
				// Plain text elements contribute their paragraph directly; no rectangle is copied
				// for them.
				if (element instanceof TextElement) {
					TextElement textElement = (TextElement) element;
					ParagraphText paragrahText = textElement.getParagraphText();
					paragraphsTextSet.add(paragrahText);
				} else if (element instanceof DmlElement) {
					DmlElement dmlElement = (DmlElement) element;
					if (dmlElement.getType() == DmlElement.TYPE_SHAPE) {
						// For a DrawingML shape, each text element's rectangle is copied onto the
						// paragraph's element that has the same begin and end character indices.
						// The paragraph's own element then carries the position at which the shape
						// drew it.
						Shape shape = (Shape) dmlElement.getObject();
						ArrayList shapeTextElements = shape.getTextElements(true, true);
						// This continue skips to the next element of the same layer, not to the
						// next layer.
						if (shapeTextElements == null)
							continue;
						for (int i = 0; i < shapeTextElements.size(); i++) {
							if (shapeTextElements.get(i) instanceof TextElement) {
								TextElement te = (TextElement) shapeTextElements.get(i);
								ParagraphText pt = te.getParagraphText();
								TextElement element2 = pt.getTextElementByIndex(te.getBeginCharIndex(), te
										.getEndCharIndex());
								Rectangle2D.Float rect = new Rectangle2D.Float();
								rect.x = te.getRect().x;
								rect.y = te.getRect().y;
								rect.width = te.getRect().width;
								rect.height = te.getRect().height;
								if (element2 != null)
									element2.setRect(rect);
								paragraphsTextSet.add(pt);
							}
						}
					} else if (dmlElement.getType() == DmlElement.TYPE_GROUP) {
						// Only direct children of the group whose type is shape, and that are not
						// hidden, are searched; child groups are not descended into here.
						Group g = (Group) dmlElement.getObject();
						ArrayList shapes = g.getShapes();
						for (int i = 0; i < shapes.size(); i++) {
							if (((Content) shapes.get(i)).getType() == DmlElement.TYPE_SHAPE) {
								Shape shape = (Shape) ((Content) shapes.get(i)).getObject();
								if (!shape.isHidden()) {
									ArrayList textElements = shape.getTextElements(true, true);
									if (textElements == null)
										continue;
									for (int j = 0; j < textElements.size(); j++) {
										if (textElements.get(j) instanceof TextElement) {
											TextElement te = (TextElement) textElements.get(j);
											ParagraphText pt = te.getParagraphText();
											TextElement element2 = pt.getTextElementByIndex(te.getBeginCharIndex(),
													te.getEndCharIndex());
											Rectangle2D.Float rect = new Rectangle2D.Float();
											rect.x = te.getRect().x;
											rect.y = te.getRect().y;
											rect.width = te.getRect().width;
											rect.height = te.getRect().height;
											if (element2 != null)
												element2.setRect(rect);
											paragraphsTextSet.add(pt);
										}
									}
								}
							}
						}
					}
				} else if (element instanceof VMLElement) {
					VMLElement vmlElement = (VMLElement) element;
					// VML elements are assumed to wrap a Picture whose content is a VML shape.
					Picture picture = (Picture) vmlElement.getObject();
					com.renririx.ooxml.vml.Shape shape = (com.renririx.ooxml.vml.Shape) picture.getContent();
					if (!(shape instanceof com.renririx.ooxml.vml.Group)) {
						ArrayList shapeTextElements = shape.getTextElements(null, true);
						if (shapeTextElements == null)
							continue;
						for (int i = 0; i < shapeTextElements.size(); i++) {
							if (shapeTextElements.get(i) instanceof TextElement) {
								TextElement te = (TextElement) shapeTextElements.get(i);
								ParagraphText pt = te.getParagraphText();
								TextElement element2 = pt.getTextElementByIndex(te.getBeginCharIndex(), te
										.getEndCharIndex());
								Rectangle2D.Float rect = new Rectangle2D.Float();
								rect.x = te.getRect().x;
								rect.y = te.getRect().y;
								rect.width = te.getRect().width;
								rect.height = te.getRect().height;
								if (element2 != null)
									element2.setRect(rect);
								paragraphsTextSet.add(pt);
							}
						}
					} else {
						// A VML group is handed to processVmlGroupChildren, which, unlike the
						// DrawingML group case, recurses through nested groups.
						com.renririx.ooxml.vml.Shape vmlShape = (com.renririx.ooxml.vml.Shape) ((Picture) vmlElement
								.getObject()).getContent();
						ArrayList<ParagraphText> paragraphTexts = processVmlGroupChildren(vmlShape);
						if (paragraphTexts.size() > 0) {
							paragraphsTextSet.addAll(paragraphTexts);
						}
					}
				}
			}
			// Counted once per key found, after all of that key's elements are processed.
			levelIndex++;
		}
		// The returned list follows HashSet iteration order, not layer or reading order.
		Object[] paragraphsText = paragraphsTextSet.toArray();
		for (int i = 0; i < paragraphsText.length; i++) {
			paragraphsTextList.add((ParagraphText) paragraphsText[i]);
		}
		return paragraphsTextList;
	}

	/**
	 * Gathers paragraphs from every non-null child of a VML group, recursing into child groups. As
	 * each shape's text is processed, its rectangle is copied onto the matching paragraph element.
	 * The list can repeat a paragraph; the caller's HashSet removes repeats.
	 */
	private ArrayList<ParagraphText> processVmlGroupChildren(com.renririx.ooxml.vml.Shape shape) {
		ArrayList<ParagraphText> paragraphTexts = new ArrayList<ParagraphText>();
		ArrayList childShapes = ((com.renririx.ooxml.vml.Group) shape).getChildShapes();
		com.renririx.ooxml.vml.Shape childShape = null;
		for (int i = 0; i < childShapes.size(); i++) {
			childShape = (com.renririx.ooxml.vml.Shape) childShapes.get(i);
			if (childShape != null) {
				if (!(childShape instanceof com.renririx.ooxml.vml.Group)) {
					ArrayList shapeTextElements = childShape.getTextElements(null, true);
					if (shapeTextElements == null)
						continue;
					for (int j = 0; j < shapeTextElements.size(); j++) {
						if (shapeTextElements.get(j) instanceof TextElement) {
							TextElement te = (TextElement) shapeTextElements.get(j);
							ParagraphText pt = te.getParagraphText();
							TextElement element = pt.getTextElementByIndex(te.getBeginCharIndex(), te.getEndCharIndex());
							Rectangle2D.Float rect = new Rectangle2D.Float();
							rect.x = te.getRect().x;
							rect.y = te.getRect().y;
							rect.width = te.getRect().width;
							rect.height = te.getRect().height;
							if (element != null)
								element.setRect(rect);
							paragraphTexts.add(pt);
						}
					}
				} else {
					paragraphTexts.addAll(processVmlGroupChildren(childShape));
				}
			}
		}
		return paragraphTexts;
	}

	public ArrayList<Rectangle2D> getPageWrapRectanglesForTable() {
		return pageWrapRectanglesForTable;
	}

	public void setPageWrapRectanglesForTable(ArrayList<Rectangle2D> pageWrapRectanglesForTable) {
		this.pageWrapRectanglesForTable = pageWrapRectanglesForTable;
	}

	public int getNoOfLines() {
		return noOfLines;
	}

	public void incrementNoOfLines() {
		noOfLines++;
	}

	/**
	 * Returns false as soon as one element's bounds overlap the region, unless that element is a
	 * text element made only of empty space. Returns true when the page has no elements.
	 */
	public boolean isEmpty(float left, float top, float right, float bottom) {
		ArrayList vec = elements.values();
		for (int i = 0; i < vec.size(); i++) {
			Element el = (Element) vec.get(i);
			float st = el.rect.y;
			float sb = el.rect.y + el.rect.height;
			// Vertical overlap uses strict comparison, so touching edges count as overlap. An
			// element spanning y 10 to 20 overlaps a region whose top is 20, since 20 < 20 is
			// false.
			if (sb < top || bottom < st)
				// y-intervals do not overlap
				continue;
			float sl = el.rect.x;
			float sr = el.rect.x + el.rect.width;
			// Horizontal overlap uses <=, so touching edges do not count. An element spanning x 10
			// to 20 misses a region whose left is 20.
			if (sr <= left || right <= sl)
				// x-intervals do not overlap
				continue;
			if (el instanceof TextElement) {
				TextElement te = (TextElement) el;
				if (te.isEmptySpace())
					// intervals overlap, but text element is empty space only
					continue;
			}
			return false;
		}
		return true;
	}

	public int getPageNumberFormat() {
		return pageNumberFormat;
	}

	public void setPageNumberFormat(int pageNumberFormat) {
		this.pageNumberFormat = pageNumberFormat;
	}
}
