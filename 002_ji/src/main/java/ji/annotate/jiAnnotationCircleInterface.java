package ji.annotate;

/**
 * Circle annotation interface.
 */

public interface jiAnnotationCircleInterface extends ji.annotate.api.jiAnnotationItem {

	/**
	 * Get the desired Rw.
	 */
	public long getRw();

	/**
	 * Set the desired Rw.
	 */
	public void setRw(long Rw);

	/**
	 * Get the desired Rh.
	 */
	public long getRh();

	/**
	 * Set the desired Rh.
	 */
	public void setRh(long Rh);

	/*
	 * radius in pixels.
	 */
	@Override
	public long getRadiusW();

	/*
	 * radius in pixels.
	 */
	@Override
	public long getRadiusH();

}
