package ji.document;

import java.util.Enumeration;

import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Source documents used in a target document. May or may not have parameters
 * attached to them.
 */
public class jiDocN {

	/**
	 * A doc together with its parameter list name-value pairs.
	 */
	private class jiDoc {
		/**
		 * Doc retrieving descriptor.
		 */
		String doc;

		/**
		 * Parameter list name-value pairs associated with this doc.
		 */
		jiCaseInsensitivePropertyMap paramList;

		/**
		 * Save the document and init paramList.
		 */
		jiDoc(String doc) {
			this.doc = doc;
			paramList = null;
		}

		/**
		 * Empties the parameter map before dropping it, so anything else holding the same map also
		 * sees it empty.
		 */
		private void releaseResources() {
			doc = null;
			if (paramList != null) {
				Enumeration enumeration = paramList.keys();
				while (enumeration.hasMoreElements()) {
					paramList.remove(enumeration.nextElement());
				}
				paramList = null;
			}
		} // end releaseResources

	} // end private class jiDoc

	/**
	 * Array of docs.
	 */
	private jiDoc[] docs;

	/**
	 * Source document references.
	 */
	private String[] docsRefs = null;

	/**
	 * Document indexes.
	 */
	private String[] documentIndexes;

	/**
	 * Document index file.
	 */
	private String documentIndexFile;

	/**
	 * Index into docs, docsRefs.
	 */
	private int docsIndex = 0;

	public jiDocN(String[] docStrings, String[] docsRefs,
			String[] documentIndexes, String documentIndexFile) {
		// Every slot holds a jiDoc, which setDocParams and getDocParams rely on.
		docs = new jiDoc[docStrings.length];
		for (int i = 0; i < docStrings.length; i++) {
			docs[i] = new jiDoc(docStrings[i]);
		}
		this.docsRefs = docsRefs;
		this.documentIndexes = documentIndexes;
		this.documentIndexFile = documentIndexFile;
	}

	/**
	 * A count of 0 or less leaves that array null. The docs slots start as null entries that
	 * setDoc must fill, because setDocIndex, setDocParams and getDocParams read them without
	 * checking.
	 */
	public jiDocN(int docCount, int refCount) {
		if (docCount > 0) {
			docs = new jiDoc[docCount];
		}
		if (refCount > 0) {
			docsRefs = new String[refCount];
		}
	}

	/**
	 * @return all document strings, or null if there are none
	 */
	public String[] getDocs() {
		String[] ret = null;
		if ((docs != null) && (docs.length > 0)) {
			ret = new String[docs.length];
			for (int i = 0; i < docs.length; i++) {
				ret[i] = (docs[i] != null) ? docs[i].doc : null;
			}
		}
		return ret;
	}

	public boolean hasDocs() {
		return (docs != null) && (docs.length > 0);
	}

	public void setDoc(int index, String doc) {
		if ((docs != null) && (index >= 0) && (docs.length > index)) {
			if (docs[index] != null) {
				docs[index].releaseResources();
			}
			docs[index] = new jiDoc(doc);
		}
	}

	/**
	 * @return the doc reference at the current index, or null if there is none
	 */
	public String getCurrentDocRef() {
		if ((docsRefs != null) && (docsIndex >= 0)
				&& (docsIndex < docsRefs.length)) {
			return docsRefs[docsIndex];
		} else {
			return null;
		}
	}

	/**
	 * @return the index in docs that is currently being viewed
	 */
	public int getDocsIndex() {
		return docsIndex;
	}

	public int getDocsCount() {
		if (docs != null) {
			return docs.length;
		} else {
			return 0;
		}
	}

	public String[] getDocsRefs() {
		return docsRefs;
	}

	public String getDocumentIndexFile() {
		return documentIndexFile;
	}

	public String[] getDocumentIndexes() {
		return documentIndexes;
	}

	public boolean setDocIndex(int docsIndex) {
		boolean ret = false;
		// Throws NullPointerException if docs is null or the slot was never set; an empty doc
		// string is refused and the index is left unchanged.
		if ((docsIndex >= 0) && (docsIndex < docs.length)
				&& !jiUtil.isEmpty(docs[docsIndex].doc)) {
			this.docsIndex = docsIndex;
			ret = true;
		}
		return ret;
	}

	/**
	 * @return corresponds to current source doc being shown, not
	 *         documentIndexFile
	 */
	public String getCurrentDoc() {
		if (docsIndex >= 0) {
			return getDoc(docsIndex);
		} else {
			return null;
		}
	}

	public String getDoc(int index) {
		String ret = null;
		if (docs != null) {
			if ((index >= 0) && (index < docs.length)) {
				if (docs[index] != null) {
					ret = docs[index].doc;
				} else {
					ret = null;
				}
			} else {
				ret = null;
			}
		} else {
			// docs haven't been set up yet
			ret = null;
		}
		return ret;
	}

	/**
	 * Lists the unset indexes separated by commas, e.g. "1, 3". An unset index 0 gives just "0",
	 * because the loop stops there.
	 */
	public String getStringUnsetDocs() {
		StringBuffer sb = new StringBuffer();
		if (docs != null) {
			for (int i = 0; i < docs.length; i++) {
				if ((docs[i] == null) || jiUtil.isEmpty(docs[i].doc)) {
					// doc not set
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(i);
					if (i == 0) {
						// stop when the first doc is unset
						break;
					}
				}
			}
		}
		// return null if all are set
		return (sb.length() == 0) ? null : sb.toString();
	}

	/**
	 * @param index
	 * @param paramList
	 *            set to be non-null and non-empty for a parameterised doc
	 */
	public void setDocParams(int index,
			jiCaseInsensitivePropertyMap paramList) {
		if ((index >= 0) && (index < getDocsCount())) {
			// doc to set params on ok
			docs[index].paramList = paramList;
		} else {
			// Out of range, including when there are no docs, is an error here rather than a null
			// result.
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	/**
	 * @param index
	 * @return params of the doc at index
	 */
	public jiCaseInsensitivePropertyMap getDocParams(int index) {
		if ((index >= 0) && (index < getDocsCount())) {
			return docs[index].paramList;
		} else {
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	public void releaseResources() {
		docsRefs = null;
		if (docs != null) {
			try {
				for (int i = 0; i < docs.length; i++) {
					if (docs[i] != null) {
						docs[i].releaseResources();
					}
					docs[i] = null;
				}
			} catch (Exception ex) {
				jiLogManager.handleException(null, ex);
			}
			docs = null;
		}
	}
}
