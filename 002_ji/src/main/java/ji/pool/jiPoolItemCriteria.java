package ji.pool;

/**
 * Identifies the document an item serves; entries compare criteria with equals.
 */
public interface jiPoolItemCriteria {
	/**
	 * lightweight Document id, may be the same as from {@link #getDocIdCriteria()}
	 * but it will not contain complex values.
	 */
	public String getDocId();

	/**
	 * contains the complete information identifying the document; an
	 * {@link #equals(Object)} method is normally also required. Temporary entries
	 * have a null value.
	 */
	public String getDocIdCriteria();

}
