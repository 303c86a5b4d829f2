/*
 * Runs a native loader's load call while the shared retrieval text shows a loading message.
 * Afterwards it restores the earlier text and notifies the listener, even if loading throws.
 */
package ji.ext;

import java.awt.Canvas;

import ji.document.jiDocument;
import ji.res.jiMsg;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.res.jiMsgConstants;

public class jiNativeClassInstaller extends Canvas {

	private String parentId = null;

	public jiNativeClassInstaller(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Loads a class with the specified code through the given loader, showing the retrieval
	 * status while loading and restoring the previous retrieval text afterwards.
	 */
	public void install(jiNativeLoader loader, int code, String name, String source, jiDocument document,
			jiStatusListener listener, String id, boolean forceUnzip, Object[] externalResources)
					throws Exception {
		// The empty default means that if reading the current text throws, the finally block
		// restores an empty string.
		String oldRetrievalText = "";
		try {
			oldRetrievalText = jiUtil2.getRetrievalText(id);

			// The message and status event 9 are sent only when a listener exists; otherwise the
			// retrieval text stays unchanged during loading.
			if (listener != null) {
				jiUtil2.setRetrievalText(jiMsg.strRes(jiMsgConstants.ACMLoading1, id) + " " + jiMsg.strRes("" + code, id));
				listener.statusChanged(new jiStatusEvent(this, 9, "..."));
			}

			loader.load(name, source, code, document, listener, id, forceUnzip, externalResources);

		} finally {
			// Runs on success and on failure alike, so the loading message never outlives the load
			// call.
			jiUtil2.setRetrievalText(oldRetrievalText);
			if (listener != null) {
				listener.statusChanged(new jiStatusEvent(this, 13, ""));
			}
		}

	}

}
