/*
 * Lets a view report and accept a scale factor as a double.
 */
package lorvarix.filter.email.pageable;

public interface ResizableView {
	
	public void setScale(double scale);
	
	public double getScale();

}
