/*
 * Wraps an E-Tag string as a DocumentModified value. isModified reports a change when either tag
 * is missing or their string forms differ.
 */
package ji.server.repository;

public class DocumentETag implements DocumentModified {

	private static final long serialVersionUID = 1L;

	private String eTag = null;

	public DocumentETag(String eTag) {

		this.eTag = eTag;
	}

	@Override
	public String toString() {

		return this.eTag;
	}

	@Override
	public boolean isModified(DocumentModified modified) {

		if (eTag == null || modified == null) {

			return true;
		}

		return !eTag.toString().equals(modified.toString());
	}

}
