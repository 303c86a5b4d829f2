/*
 * Groups a base object's bytes, first in objectList, with the pending objects it claimed; baseId
 * keys it.
 */
package com.lowagie.text.pdf;

import java.io.Serializable;
import java.util.ArrayList;

public class ZPdfStreamedObjectList implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int baseId;
	protected ArrayList objectList = new ArrayList();
}
