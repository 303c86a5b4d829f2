/*
 * Extends java.awt.Polygon with constructors that build a four-corner outline from a jiRectangle
 * or Rectangle, helpers that append points and read them back as jiPoint objects, and text forms
 * for display and a colon-separated key=value list. Points live in the inherited xpoints/ypoints
 * arrays, and only the first npoints entries count, so equality and hashing look at just that
 * prefix.
 */
package ji.awt;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Arrays;

import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;

public class jiPolygon extends Polygon{
	public jiPolygon(){super();}
	public jiPolygon(int[] x, int[] y, int n){super(x, y, n);}
	public jiPolygon(Polygon p){super(p.xpoints, p.ypoints, p.npoints);}

	/**
	 * Corners are added top-left, top-right, bottom-right, bottom-left (y grows downward in AWT),
	 * each coordinate narrowed by an int cast; e.g. x=1, y=2, width=3, height=4 gives (1,2),
	 * (4,2), (4,6), (1,6).
	 */
	public jiPolygon(jiRectangle r){
		super.addPoint((int)r.x, (int)r.y);
		super.addPoint((int)(r.x + r.width), (int)r.y);
		super.addPoint((int)(r.x + r.width), (int)(r.y + r.height));
		super.addPoint((int)r.x, (int)(r.y + r.height));
	}
	
	public jiPolygon(Rectangle r){
		super.addPoint(r.x, r.y);
		super.addPoint(r.x + r.width, r.y);
		super.addPoint(r.x + r.width, r.y + r.height);
		super.addPoint(r.x, r.y + r.height);
	}
	
    /**
     * The Polygon constructor copies the first npoints entries, so the copy shares no arrays with
     * this one.
     */
    public final jiPolygon getCopy(){return new jiPolygon(xpoints, ypoints, npoints);}    
	public final void addPoint(jiPoint p){super.addPoint((int)p.x, (int)p.y);}
	public final void addPoint(Point p){super.addPoint(p.x, p.y);}
	/**
	 * Writes straight into the backing arrays; n should be below getNumPoints(), because slots
	 * past it are spare capacity that is not counted as points.
	 */
	public final void changePoint(int n, int x, int y){xpoints[n] = x; ypoints[n] = y;}
	/**
	 * Appends every point of p, in order, after the existing points; duplicates are kept.
	 */
	public final void addPoly(jiPolygon p){int num = p.getNumPoints(); jiPoint np;for(int i=0; i< num; i++){np = p.getPoint(i); super.addPoint((int)np.x, (int)np.y);}}
	public final void addRectangle(jiRectangle r){
		super.addPoint((int)r.x, (int)r.y);
		super.addPoint((int)(r.x + r.width), (int)r.y);
		super.addPoint((int)(r.x + r.width), (int)(r.y + r.height));
		super.addPoint((int)r.x, (int)(r.y + r.height));
	}
    
    public final int getNumPoints(){return npoints;}
    /**
     * Returns the live backing array, which can be longer than getNumPoints(); only its first
     * getNumPoints() entries are points.
     */
    public final int[] getXPoints(){return xpoints;}
    public final int[] getYPoints(){return ypoints;}
    public final jiPoint getPoint(int index){return new jiPoint(xpoints[index], ypoints[index]);}
    
    public final jiPoint[] getPointArray(){
        jiPoint[] array = new jiPoint[npoints];
        for(int i = 0; i < npoints; i++){
            array[i] = new jiPoint(xpoints[i], ypoints[i]);
        }
        return array;
    }
    
    public String toString(){
		String rst = "Polygon";
    	try{
			rst += "(";
			rst += toSimpleString();
			rst += ")";
    	}catch(Exception e){jiLogManager.handleException(null, e);}
    	return rst;
    }
    
    /**
     * Points (0,0) and (10,5) give "(0,0), (10,5)", which toString wraps as "Polygon((0,0),
     * (10,5))"; on an exception it is logged and the text built so far is kept.
     */
    public String toSimpleString(){
    	String rst = "";
    	try{
			for(int i = 0; i < npoints; i++){
				if(i>0) rst += ", ";
				rst += "(" + xpoints[i] + "," + ypoints[i] + ")";
			}
    	}catch(Exception e){jiLogManager.handleException(null, e);}
    	return jiUtilSimple.strTrim(rst);
    }
    
    /**
     * The same two points give "num=2:x1=0:y1=0:x2=10:y2=5", with indexes counted from 1.
     */
    public String toJavascriptString(){
    	String rst = "";
    	try{
			rst = "num=" + npoints + ":";
			for(int i = 0; i < npoints; i++){
				if(i>0) rst += ":";
				rst += "x" + (i + 1) + "=" + xpoints[i] + ":y" + (i + 1) + "=" + ypoints[i];
			}
    	}catch(Exception e){jiLogManager.handleException(null, e);}
    	return jiUtilSimple.strTrim(rst);
    }
    
    
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime*result + npoints;
		// Only the first npoints slots are hashed, so spare array capacity does not matter.
		result = prime*result + Arrays.hashCode(Arrays.copyOf(xpoints, npoints));
		result = prime*result + Arrays.hashCode(Arrays.copyOf(ypoints, npoints));
		return result;
	}

	@Override
	public boolean equals(Object obj){
		if (this == obj) return true;
		if (obj == null) return false;
		// The exact-class check means a plain Polygon with the same points is never equal to a
		// jiPolygon.
		if (getClass() != obj.getClass()) return false;
		Polygon other = (Polygon) obj;
		if (npoints != other.npoints) return false;
		if (!Arrays.equals(Arrays.copyOf(xpoints, npoints), Arrays.copyOf(other.xpoints, npoints))) return false;
		if (!Arrays.equals(Arrays.copyOf(ypoints, npoints), Arrays.copyOf(other.ypoints, npoints))) return false;
		return true;
	}
    
}
