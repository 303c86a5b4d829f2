/*
 * Reads table styles from one package part on demand and keeps the parsed ones in a map keyed by
 * style id. parse reads only the default style id from the root element. getTableStyleId first
 * scans the cached styles; on a miss, it reopens and rereads the whole part to find and cache the
 * requested style. getTableStyleName searches only styles already cached, so it finds a style only
 * after getTableStyleId has loaded it.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.opc.PackageReader;
import com.renririx.xml.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class TableStyleManager {

	/**
	 * Keyed by each parsed style's id, and filled only by parseTableStyleId.
	 */
	private HashMap tableStyles = new HashMap();
	private PackageReader packageReader;
	private String path;
	private String defaultStyleId = "";

	public TableStyleManager(PackageReader packageReader, String path) {
		this.path = path;
		this.packageReader = packageReader;
	}

	/**
	 * Each call opens a new stream on the part; the methods in this class close it themselves.
	 */
	private InputStream openStream() {
		if (packageReader == null || (null == path))
			return null;
		return packageReader.getInputStream(path);
	}

	public void parse(PmlContext context) {
		InputStream is = openStream();
		if (is == null)
			return;
		XmlElement root = XmlElement.getRootElement(is);

		if (root == null)
			return;

		// Only the def attribute is read here and no style is parsed. defaultStyleId stays empty
		// when no stream or root is found.
		defaultStyleId = root.getAttribute(null, "def",
				false);

		try {
			is.close();
		} catch (IOException e) {
			context.getRenderingContext().getLogger()
					.log(2, e);
		}

	}

	private TableStyle parseTableStyleId(Context context,
			String styleId, HashMap fills) {
		InputStream is = openStream();
		if (is == null)
			return null;
		TableStyle parsedTableStyle = null;
		XmlElement root = XmlElement.getRootElement(is);
		// A null root closes the stream and yields no style.
		if (root == null) {
			try {
				is.close();
			} catch (IOException e) {
				context.getRenderingContext().getLogger()
						.log(2, e);
			}
			return parsedTableStyle;
		}
		XmlElement[] children = root.getDirectChildren(
				"http://schemas.openxmlformats.org/drawingml/2006/main",
				"tblStyle");
		if (null == children)
			return parsedTableStyle;
		String s = null;
		// Only the first tblStyle whose styleId matches is parsed. An id that matches none caches
		// nothing, so every later lookup of that id rereads the part.
		for (int i = 0; i < children.length; i++) {
			s = children[i].getAttribute(null, "styleId", false);
			if (styleId.equals(s)) {
				parsedTableStyle = new TableStyle(children[i],
						context, fills);
				tableStyles.put(parsedTableStyle.getId(), parsedTableStyle);
				break;
			}
		}
		try {
			is.close();
		} catch (IOException e) {
			context.getRenderingContext().getLogger()
					.log(2, e);
		}
		return parsedTableStyle;
	}

	public String getDefaultStyleId() {
		return defaultStyleId;
	}

	public HashMap getTableStyles() {
		return tableStyles;
	}

	/**
	 * A linear scan of the cached styles by name; nothing is loaded from the part here, and null
	 * is returned when no name matches.
	 */
	public TableStyle getTableStyleName(String tableStyleName) {
		if (tableStyleName == null || tableStyleName.length() == 0)
			return null;
		TableStyle table = null;
		Collection coll = tableStyles.values();
		Iterator iter = coll.iterator();
		String name = null;
		while (iter.hasNext()) {
			table = (TableStyle) iter.next();
			name = table.getName();
			if (tableStyleName.equals(name)) {
				return table;
			}
			table = null;
		}
		return table;
	}

	public TableStyle getTableStyleId(String tableStyleId, Context context,
			HashMap fills) {
		if (tableStyleId == null || tableStyleId.length() == 0)
			return null;
		TableStyle table = null;
		Collection coll = tableStyles.values();
		Iterator iter = coll.iterator();
		String id = null;
		while (iter.hasNext()) {
			table = (TableStyle) iter.next();
			id = table.getId();
			// Matches each style's current getId rather than the map key.
			if (tableStyleId.equals(id)) {
				return table;
			}
			table = null;
		}
		// Not cached yet: look it up in the styles part
		table = parseTableStyleId(context, tableStyleId, fills);
		return table;
	}
}
