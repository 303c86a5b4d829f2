/*
 * Reads one table-style part element into text run properties and cell properties. parse takes
 * bold, italic, font and fontRef data from tcTxStyle into runProperties, and takes solid fill
 * shading and borders from tcStyle into tableCellProperties. Borders are built by parseBorders.
 * Both property objects are created lazily, by parse with a non-null element or by copyProperties
 * with a source that has them, so getters return null before that unless a setter was called.
 * copyProperties merges another part into this one and delegates to each property type's own
 * copyProperties.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public class TableStylePart
{
	private RunProperties runProperties = null;
	private TableCellProperties tableCellProperties = null;

	public void setRunProperties(RunProperties runProperties) {
		this.runProperties = runProperties;
	}

	public void setTableCellProperties(TableCellProperties tableCellProperties) {
		this.tableCellProperties = tableCellProperties;
	}


	/**
	 * A null element returns before either property object is created. A non-null element always
	 * leaves both objects non-null, even when it has no tcStyle or tcTxStyle child.
	 */
	public void parse(XmlElement tableStylePartXmlElement, Context context, HashMap<String, String> colorMaps ) {
		if (tableStylePartXmlElement == null)
		{
			return;
		}

		XmlElement tcStyleXmlElement = tableStylePartXmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tcStyle");
		XmlElement tcTxStyleXmlElement = tableStylePartXmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tcTxStyle");

		if (runProperties == null) {
			runProperties = new RunProperties();
		}

		if (tableCellProperties == null) {
			tableCellProperties = new TableCellProperties();
		}

		// This ShapeProperties is used only as the colour parser for the text colour and the cell
		// shading below.
		ShapeProperties shapeProperties = new ShapeProperties(context,-1);

		if (tcTxStyleXmlElement != null)
		{
			// Flags are stored as 1 or 0, and a missing attribute reads as false. So a tcTxStyle
			// without b sets bold to 0 rather than leaving an earlier value in place.
			runProperties.setBold(tcTxStyleXmlElement.getBooleanAttribute(null, "b", false) ? 1 : 0);
			runProperties.setItalic(tcTxStyleXmlElement.getBooleanAttribute(null, "i", false) ? 1 : 0);

			XmlElement fontXmlElement = tcTxStyleXmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main",	"font");

			if (fontXmlElement != null)
			{
				runProperties.parse(fontXmlElement, context,null);
			}

			XmlElement fontRefXmlElement = tcTxStyleXmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fontRef");

			if (fontRefXmlElement != null)
			{
				// The idx attribute value is stored unchanged as the ASCII font name.
				String fontName = fontRefXmlElement.getAttribute(null, "idx", false);
				runProperties.setAsciiFontName(fontName);
				// The colour is parsed from the tcTxStyle element itself, and only when a fontRef
				// child exists.
				runProperties.setColor(shapeProperties.parseSolidColor(tcTxStyleXmlElement));
			}
		}

		if (tcStyleXmlElement != null)
		{
			XmlElement fillXmlElement = tcStyleXmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","fill");

			if (fillXmlElement != null)
			{
				XmlElement solidFillXmlElement = fillXmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","solidFill");

				if (solidFillXmlElement != null)
				{
					tableCellProperties.setShadingFill(shapeProperties.parseSolidColor(solidFillXmlElement));
				}
			}

			XmlElement tcBdrXmlElement = tcStyleXmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","tcBdr");
			// Borders are replaced whenever tcStyle is present. With no tcBdr child, parseBorders
			// returns an empty list, so any earlier borders are cleared.
			tableCellProperties.setBorders(parseBorders(tcBdrXmlElement, context));
		}
	}

	/**
	 * Looks up eight children in a fixed order and adds one Border per child found, each tagged
	 * with a location code: bottom 3, top 2, left 0, right 1, insideV 6, insideH 5, tr2bl 7, tl2br
	 * 8. For example, a tcBdr holding top and left gives [top(2), left(0)]. The method never
	 * returns null. The package's Border is added to a list of flowmodel Border, so it must be
	 * assignable to that type.
	 */
	public ArrayList<com.renririx.ooxml.flowmodel.Border> parseBorders(XmlElement tcBdrXmlElement, Context context) {
		if (tcBdrXmlElement == null) {
			// The level-1 log entry is written only when a context exists. The empty list is
			// returned either way.
			if(context!=null)
				context.getLogger().log(1,"dml.TableStylePart.java parseBorders(XmlElement ,Context ) : XmlElement Is null");
			return new ArrayList<com.renririx.ooxml.flowmodel.Border>();
		}
		ArrayList<com.renririx.ooxml.flowmodel.Border> borderLst = new ArrayList<com.renririx.ooxml.flowmodel.Border>();

		XmlElement borderXmlElement = tcBdrXmlElement.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/main", "bottom");

		if (borderXmlElement != null) {
			Border border = new Border(borderXmlElement, context);
			border.setLocation(3);
			borderLst.add(border);
		}

		borderXmlElement = tcBdrXmlElement.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/main", "top");

		if (borderXmlElement != null) {
			Border border = new Border(borderXmlElement, context);
			border.setLocation(2);
			borderLst.add(border);
		}

		borderXmlElement = tcBdrXmlElement.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/main", "left");

		if (borderXmlElement != null) {
			Border border = new Border(borderXmlElement, context);
			border.setLocation(0);
			borderLst.add(border);
		}

		borderXmlElement = tcBdrXmlElement.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/main", "right");

		if (borderXmlElement != null) {
			Border border = new Border(borderXmlElement, context);
			border.setLocation(1);
			borderLst.add(border);
		}

		borderXmlElement = tcBdrXmlElement.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/main", "insideV");

		if (borderXmlElement != null) {
			Border border = new Border(borderXmlElement, context);
			border.setLocation(6);
			borderLst.add(border);
		}

		borderXmlElement = tcBdrXmlElement.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/main", "insideH");

		if (borderXmlElement != null) {
			Border border = new Border(borderXmlElement, context);
			border.setLocation(5);
			borderLst.add(border);
		}

		borderXmlElement = tcBdrXmlElement.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/main", "tr2bl");

		if (borderXmlElement != null) {
			Border border = new Border(borderXmlElement, context);
			border.setLocation(7);
			borderLst.add(border);
		}
		borderXmlElement = tcBdrXmlElement.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/main", "tl2br");

		if (borderXmlElement != null) {
			Border border = new Border(borderXmlElement, context);
			border.setLocation(8);
			borderLst.add(border);
		}
		return borderLst;
	}

	/**
	 * A null source is a no-op. Each property object is created here only if the source has one,
	 * and applyIfNotLocalyExp is passed unchanged to the property types' own merge.
	 */
	public void copyProperties(TableStylePart inputTableStylePart, boolean applyIfNotLocalyExp) {
		if (inputTableStylePart == null)
		{
			return;
		}

		if (inputTableStylePart.getRunProperties() != null) {
			if (runProperties == null) {
				runProperties = new RunProperties();
			}

			runProperties.copyProperties(inputTableStylePart.getRunProperties(), applyIfNotLocalyExp);
		}

		if (inputTableStylePart.getTableCellProperties() != null) {
			if (tableCellProperties == null) {
				tableCellProperties = new TableCellProperties();
			}

			tableCellProperties.copyProperties(inputTableStylePart.getTableCellProperties(), applyIfNotLocalyExp);
		}
	}

	public RunProperties getRunProperties() {
		return runProperties;
	}

	public TableCellProperties getTableCellProperties() {
		return tableCellProperties;
	}
}
