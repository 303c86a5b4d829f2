/*
 * Identifies a set of repository annotations by the hash string taken from RepositoryAnnotations,
 * reported under the hash type "redactions". withDirectory returns a copy that carries a
 * directory. getDirectory throws NullPointerException until a directory has been set, and the
 * public constructor leaves it null.
 */
package ji.streamer.cache;

import ji.server.repository.RepositoryAnnotations;

public class AnnotationHash implements ResourceHandlerHash {

	private static final long serialVersionUID = 1L;

	private final String hash;
	private final String directory;

	private AnnotationHash(String hash) {
		this(hash, null);
	}

	private AnnotationHash(String hash, String directory) {
		this.hash = hash;
		this.directory = directory;
	}

	public AnnotationHash(RepositoryAnnotations ra) {
		this(ra.getHash());
	}

	@Override
	public String getHashType() {
		return "redactions"; //$NON-NLS-1$
	}

	@Override
	public String getHashString() {
		return hash;
	}

	@Override
	public AnnotationHash withDirectory(String directory) {
		return new AnnotationHash(this.hash, directory);
	}

	@Override
	public String getDirectory() {
		if (directory == null)
			throw new NullPointerException();
		return directory;
	}

	@Override
	public boolean isDifferentDocumentData() {
		return true;
	}

	/**
	 * Equality and hash use only the hash string, so copies that differ only in directory are
	 * equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hash == null) ? 0 : hash.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof AnnotationHash))
			return false;
		AnnotationHash other = (AnnotationHash) obj;
		if (hash == null) {
			if (other.hash != null)
				return false;
		}
		else if (!hash.equals(other.hash))
			return false;
		return true;
	}

}
