package ji.awt;

import java.awt.Dimension;

/**
 * 
 *         Holds an xy dimension.<br>
 */
public class jiDimension {

    public long width;

    public long height;


    /**
     * Create an empty dimension (dimension of 0,0);
     */
    public jiDimension() {
        width = 0;
        height = 0;
    }

    /**
     * Create a dimension with fixed x and y parameters (in long).
     */
    public jiDimension(long newWidth, long newHeight) {
        width = newWidth;
        height = newHeight;
    }

    /**
     * Create an exact copy of the given jiDimension.
     */
    public jiDimension(jiDimension d) {
        if(d != null) {
            this.width = d.width;
            this.height = d.height;
        }
    }

    /**
     * Create a dimension closely based on the given ints from Dimension.
     */
    public jiDimension(Dimension d) {
        // A null argument leaves the dimension at 0,0.
        if(d != null) {
            this.width = d.width;
            this.height = d.height;
        }
    }

    /**
     * Produce a Dimension representing this.
     */
    public final Dimension getSize() {
        // Values outside the int range are truncated by the cast.
        return new Dimension((int) width, (int) height);
    }

    @Override
    public String toString() {
        return "jiDimension [width=" + width + ",height=" + height + "]";
    }
    
    /**
     * Parse string into dimension
     * 
     * @param str dimension in format x,y
     * 
     * @return Dimension object
     */
    public static Dimension getDimension(String str) {
        Dimension dim = null;
        
        try {
            // Example: "640,-480" gives 640 by 480. Without a comma, with nothing before it, or
            // with a zero part, the result is null.
            int index = str.indexOf(",");
            if (index != -1) {
                int width = 0;
                int height = 0;

                if (index != 0) {
                    width = Integer.parseInt(str.substring(0, index));

                    if (str.length() > index + 1) {
                        height = Integer.parseInt(str.substring(index + 1));
                    }

                }

                if (width != 0 && height != 0) {
                    // Negative sizes are made positive.
                    dim = new Dimension(Math.abs(width), Math.abs(height));
                }

            }
            
        } 
        catch (NumberFormatException ex) {
            // A non-numeric part turns into IllegalArgumentException; a null string throws
            // NullPointerException.
            throw new IllegalArgumentException("Invalid dimension: " + str);
        }
        
        return (dim);
    }
}
