package ji.clip;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.StringReader;

/**
 * Clipboard content offered both as an HTML fragment and as plain text.
 */
public class jiHtmlSelection implements Transferable {

	private static final DataFlavor HTML_FLAVOR = createFlavor("text/html;class=java.lang.String");
	/**
	 * When the HTML flavor cannot be made, only the two text flavors are offered; otherwise HTML
	 * comes first as the preferred one.
	 */
	private static final DataFlavor[] FLAVORS = HTML_FLAVOR == null
			? new DataFlavor[] { DataFlavor.stringFlavor, DataFlavor.plainTextFlavor }
			: new DataFlavor[] { HTML_FLAVOR, DataFlavor.stringFlavor, DataFlavor.plainTextFlavor };

	private final String plainText;
	private final String fragment;

	private static DataFlavor createFlavor(String mime) {
		try {
			return new DataFlavor(mime);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * @param plainText the text form
	 * @param fragment the HTML form (a fragment, wrapped in a document when offered)
	 */
	public jiHtmlSelection(String plainText, String fragment) {
		// Null inputs become empty strings, so every flavor returns a value.
		this.plainText = plainText == null ? "" : plainText;
		this.fragment = fragment == null ? "" : fragment;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// A clone, so callers cannot change the shared array.
		return FLAVORS.clone();
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor f : FLAVORS) {
			if (f.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	@SuppressWarnings("deprecation")
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (HTML_FLAVOR != null && HTML_FLAVOR.equals(flavor)) {
			return "<html><body>" + fragment + "</body></html>";
		}
		if (DataFlavor.stringFlavor.equals(flavor)) {
			return plainText;
		}
		if (DataFlavor.plainTextFlavor.equals(flavor)) {
			// A new reader on each call, since a reader can be read only once.
			return new StringReader(plainText);
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
