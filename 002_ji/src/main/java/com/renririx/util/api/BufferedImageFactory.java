package com.renririx.util.api;

import java.awt.image.BufferedImage;

/**
 * Factory to construct <code>BufferedImage</code> instances.
 * 
 *
 */

public interface BufferedImageFactory {
	
	/**
	 * Construct a new instance of a {@link BufferedImage} class.
	 * 
	 * @param width the width of the image.
	 * @param height the height of the image.
	 * @param transparency the type of transparency the image 
	 * instance is to have.
	 * @return a new instance of a {@link BufferedImage} class.
	 */
	
	public BufferedImage createImage( int width, 
							int height,
							int transparency);
}
