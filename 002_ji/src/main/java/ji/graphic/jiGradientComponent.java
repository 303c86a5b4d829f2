package ji.graphic;

/**
 * An interface to get a small amount of info that another component may need from a gradient component
 */

public interface jiGradientComponent {

    /**
    * return: true if gradient is horizontal
    */
    public boolean isGradientHorizontal();

}
