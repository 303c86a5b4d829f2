/*
 * Pairs one streamed page with every object list filed since the previous bundle.
 */
package com.lowagie.text.pdf;

import java.io.Serializable;
import java.util.ArrayList;

public class ZPdfStreamedPageBundle implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ZPdfStreamedPage streamedPage;
	protected ArrayList objects = new ArrayList();
}
