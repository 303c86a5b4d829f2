/*
 * Holds a page's serialized dictionary and content stream, plus the resource object numbers it
 * references.
 */
package com.lowagie.text.pdf;

import java.io.Serializable;
import java.util.ArrayList;

public class ZPdfStreamedPage implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ZPdfStreamedObject page;
	protected ZPdfStreamedObject stream;

	protected ArrayList objectIds = new ArrayList();
}
