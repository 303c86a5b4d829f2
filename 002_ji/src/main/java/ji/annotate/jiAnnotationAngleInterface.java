package ji.annotate;

/**
 * Angle annotation interface.
 */

public interface jiAnnotationAngleInterface extends jiAnnotationOpenPolygonInterface {

	/**
	 * Set the angle tool tip to be displayed.
	 */
	public void setAngleToolTip(double angle);

	/**
	 * Set the angle flag.
	 */
	public void setAngle(boolean angle);

}
