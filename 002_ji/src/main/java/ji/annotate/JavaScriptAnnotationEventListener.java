package ji.annotate;

public interface JavaScriptAnnotationEventListener extends jiAnnotationsListener
{

	/**
	 * The annotations have been saved successfully or unsuccessfully, the dirty state has been updated.
	 * 
	 * @param saved true if the annotation was successfully saved. If false, the save failed.
	 */
	void onAnnotationsSaved(final boolean saved);

	/**
	 * Resets the listener's dirty state without a save.
	 */
	void clearDirty();

}
