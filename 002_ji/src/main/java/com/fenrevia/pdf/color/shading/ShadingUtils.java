package com.fenrevia.pdf.color.shading;

import java.awt.Color;
import java.awt.geom.Point2D;

class ShadingUtils {

    /**
     * Calculates and returns the intersection of two lines using the 4 points
     * supplied to it to define the two lines
     * @param p1 - start of line 1
     * @param p2 - end of line 1
     * @param p3 - start of line 2
     * @param p4 - end of line 2
     * @return the point at which the lines intersect
     */
    public static Point2D findIntersect(Point2D p1, Point2D p2, Point2D p3, Point2D p4) {
        double xD1 = p2.getX() - p1.getX();
        double xD2 = p4.getX() - p3.getX();
        double yD1 = p2.getY() - p1.getY();
        double yD2 = p4.getY() - p3.getY();
        double xD3 = p1.getX() - p3.getX();
        double yD3 = p1.getY() - p3.getY();

        // Cross product of the two direction vectors. It is zero for parallel or coincident lines,
        // and the division then yields infinite or NaN coordinates.
        double div = (yD2 * xD1 - xD2 * yD1);
        // ua is the parameter along line 1. For example, with p1=(0,0), p2=(2,0), p3=(1,-1),
        // p4=(1,1), ua=0.5, giving (1,0).
        double ua = (xD2 * yD3 - yD2 * xD3) / div;

        return new Point2D.Double((p1.getX() + ua * xD1), (p1.getY() + ua * yD1));
    }


    /**
     * 
     * Returns a colour which is the interpolation of the two colours provided to the method.
     * 
     * 	@param first - a colour to interpolate
     * 	@param second - other colour to interpolate
     *  @param fraction - 0.0 == first and 1.0 == second, anything in between will return a interpolation of the two
     *	@return an interpolated colour based on the fraction. NB! fraction will be clipped to between 0-1
     */
    public static Color interpolate2Color(Color first, Color second, float fraction){

    	final float INT_TO_FLOAT = 1.0f/255.0f;

        // Clamp the fraction so it cannot extrapolate past either end colour.
        fraction = Math.min(fraction, 1.0f);
        fraction = Math.max(fraction, 0.0f);

        //copy ARGB colors into separate vars

        //convert ARGB int as float
        float R1 = (float)first.getRed() * INT_TO_FLOAT;
        float G1 = (float)first.getGreen()* INT_TO_FLOAT;
        float B1 = (float)first.getBlue()* INT_TO_FLOAT;
        float A1 = (float)first.getAlpha()* INT_TO_FLOAT;

        float R2 = (float)second.getRed()* INT_TO_FLOAT;
        float G2 = (float)second.getGreen()* INT_TO_FLOAT;
        float B2 = (float)second.getBlue()* INT_TO_FLOAT;
        float A2 = (float)second.getAlpha()* INT_TO_FLOAT;


         //find the diference in values
        float DR= R2-R1;
        float DG= G2-G1;
        float DB= B2-B1;
        float DA= A2-A1;

        //multiply the diference by the fraction
        DR= DR*fraction;
        DG= DG*fraction;
        DB= DB*fraction;
        DA= DA*fraction;

        //add the interpolated difference
        float red= R1+DR;
        float green= G1+DG;
        float blue= B1+DB;
        float alpha= A1+DA;

        // Clamp each channel again so float rounding cannot push a value outside 0-1, which the
        // float Color constructor rejects.
        red = Math.max(Math.min(red, 1.0f), 0.0f);
        green = Math.max(Math.min(green, 1.0f), 0.0f);
        blue = Math.max(Math.min(blue, 1.0f), 0.0f);
        alpha = Math.max(Math.min(alpha, 1.0f), 0.0f);

        return new Color(red,green,blue,alpha);
	}


    /**
     * Find the coordinate for a point in a bezier curve at a certain distance (t)
     * along its length
     * @param t - distance along this bezier curve
     * @param sp - starting point of this bezier curve
     * @param c1 - first control point of this bezier curve
     * @param c2 - second control point of this bezier curve
     * @param ep - end point of this bezier curve
     * @return the point at the specified distance along this bezier curve
     */
    public static Point2D findDistancedPoint(double t, Point2D sp, Point2D c1, Point2D c2, Point2D ep) {
        // Cubic Bernstein form of the curve. t=0 gives sp and t=1 gives ep; for example, t=0.5
        // weights the points 1/8, 3/8, 3/8, 1/8.
        double d = 1 - t;
        double dCube = d*d*d;
        double dSqr = d*d;
        double tCube = t*t*t;
        double tSqr = t*t;

        double xCoord = dCube*sp.getX() + 3*t*dSqr*c1.getX() + 3*tSqr*d*c2.getX() + tCube*ep.getX();
        double yCoord = dCube*sp.getY() + 3*t*dSqr*c1.getY() + 3*tSqr*d*c2.getY() + tCube*ep.getY();
        return new Point2D.Double(xCoord, yCoord);
    }

}
