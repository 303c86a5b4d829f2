/*
 * Holds a render hash string with the hash type renders and an optional base directory. The public
 * constructor leaves the directory unset, and withDirectory returns a copy that carries one.
 */
package ji.streamer.cache;

public class RenderHash implements ResourceHandlerHash {

	private static final long serialVersionUID = 1L;
	private final String hash;
	private final String directory;
	
	public RenderHash(String hash) {
		this(hash, null);
	}
	
	private RenderHash(String hash, String directory) {
		this.hash = hash;
		this.directory = directory;
	}

	@Override
	public String getHashType() {
		 return "renders";
	}

	@Override
	public String getHashString() {
		return hash;
	}

	@Override
	public RenderHash withDirectory(String directory) {
		return new RenderHash(hash, directory);
	}

	@Override
	public String getDirectory() {
		if (directory == null) {
			// Calling this on an instance not produced by withDirectory throws.
			throw new NullPointerException();
		}
		return directory;
	}

	@Override
	public boolean isDifferentDocumentData() {
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the hash string counts for hashing and equality, so a copy from withDirectory
		// equals the instance it came from.
		result = prime * result + ((hash == null) ? 0 : hash.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof RenderHash))
			return false;
		RenderHash other = (RenderHash) obj;
		if (hash == null) {
			if (other.hash != null)
				return false;
		} else if (!hash.equals(other.hash))
			return false;
		return true;
	}

}
