package ji.annotate;

/**
 * Note annotations carry their own string id, separate from any item identity.
 */
public interface jiAnnotationNoteInterface extends ji.annotate.api.jiAnnotationItem {
	
	String getText();

	/**
	 * @param noteID The id / identifier of the note
	 */
	void setNoteId(String noteID);

	/**
	 * @return Gets whether note is drawn as a rectangle or round
	 */
	boolean isNoteRectangular();

	/**
	 * @return The id of the note
	 */
	String getNoteId();
}
