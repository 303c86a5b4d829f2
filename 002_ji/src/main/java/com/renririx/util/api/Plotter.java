package com.renririx.util.api;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * Interface Plotter represents the capability to plot a BufferedImage to a Graphics2D.
 * 
 *
 */
public interface Plotter {

    /**
     * Draws the image into the rectangle spanned by the corners (x1,y1) and (x2,y2); returns the
     * drawing result.
     */
    public boolean drawImage( Graphics2D g,
			                  BufferedImage image,
			                  int x1,
			                  int y1,
			                  int x2,
			                  int y2,
			                  ImageObserver o);


}
