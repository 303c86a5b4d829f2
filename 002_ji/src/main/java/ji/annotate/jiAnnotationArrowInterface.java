package ji.annotate;

/**
 * Arrow annotation interface.
 */

public interface jiAnnotationArrowInterface extends jiAnnotationLineInterface {

	/**
	 * Set the arrow head size.
	 */
	@Override
	public void setArrowHeadSize(int size);

	/**
	 * Get the arrow head size.
	 */
	@Override
	public int getArrowHeadSize();

}
