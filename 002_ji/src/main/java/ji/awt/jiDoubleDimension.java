package ji.awt;

/**
 * 
 *         Holds an xy dimension.<br>
 */
public class jiDoubleDimension {

    private double width;

    private double height;


    /**
     * Create an empty dimension (dimension of 0,0);
     */
    public jiDoubleDimension() {
        width = 0;
        height = 0;
    }

    /**
     * Create a dimension with fixed x and y parameters (in double).
     */
    public jiDoubleDimension(double newWidth, double newHeight) {
        width = newWidth;
        height = newHeight;
    }

    /**
     * Create an exact copy of the given jiDoubleDimension.
     */
    public jiDoubleDimension(jiDoubleDimension d) {
        // A null argument leaves the dimension at 0,0.
        if(d != null) {
            this.width = d.width;
            this.height = d.height;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "jiDoubleDimension [width=" + width + ",height=" + height + "]";
    }

    /**
     * Get The Height
     * @return Height
     */
    public double getHeight() {
        return height;
    }

    /**
     * Set both the width and height of this dimension.
     * @param width The Width
     * @param height The Height
     */
    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Get The Width
     * @return Width
     */
    public double getWidth() {
        return width;
    }
}
