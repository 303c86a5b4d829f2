package ji.document;

import java.awt.Dimension;

/**
 * Thin facade over a document and its doc handler.
 */
public class ClientInterfaceLayer {

	private jiDocument document;
	private jiDocHandler docHandler;
	
	public ClientInterfaceLayer(jiDocument document) {
		this.document = document;
		// The handler is captured once here. If the document later switches handler, this layer
		// keeps using the old one.
		this.docHandler = document.getDocHandler(); 
	}

	public final Dimension getThumbsScrollsize(int thumbIndex, int maxFailCount, Dimension currentThumbsScrollSize, boolean animating) {
		return docHandler.getThumbsScrollsize(thumbIndex, maxFailCount, currentThumbsScrollSize, animating);
	}
	
	public boolean isToolbarItemEnabled(int itemCode, String toolBarName) {
		return document.isToolbarItemEnabled(itemCode, toolBarName);
	}

	public final void setDefaultSplitWidths(int leftDiv, int rightDiv) {
		docHandler.setDefaultSplitWidths(leftDiv, rightDiv);
	}

	public void cacheClearDown() {
		document.cacheClearDown();
	}
}
