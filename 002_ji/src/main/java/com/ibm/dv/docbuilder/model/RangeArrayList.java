/*
 * Widens ArrayList's protected removeRange to public so DocBuilderDocument.removePages can drop a
 * span of pages.
 */
package com.ibm.dv.docbuilder.model;

import java.util.ArrayList;

public class RangeArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	@Override
	public void removeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
	}

}
