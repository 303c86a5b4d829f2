/*
 * Line annotation that can be set as a ruler with tooltip value.
 */
package ji.annotate;

public interface jiAnnotationRulerInterface extends jiAnnotationLineInterface
{
	// ruler
	public void setRulerToolTip(double dblToolTip);
	public void setRuler(boolean booRuler);
}
