package com.renririx.ooxml.flowmodel.basicshapes;

import com.renririx.ooxml.flowmodel.GraphicObject;

import java.io.InputStream;

/**
 * This is the atomic unit of Picture flow object.
 * 
 */

public class Image extends GraphicObject {

	/**
	 * Image format codes kept in imageType; the class stores the code and never checks it against
	 * this list.
	 */
	public final static int TYPE_EMF = 1;
	public final static int TYPE_WMF = 2;
	public final static int TYPE_TIFF = 3;
	public final static int TYPE_TIF = 4;
	public final static int TYPE_BMP = 5;
	public final static int TYPE_PNG = 6;
	public final static int TYPE_JPEG = 7;
	public final static int TYPE_JPG = 8;
	public final static int TYPE_GIF = 9;

	/**
	 * Source codes for getSourceType(). Each constructor fixes the value, and no setter changes
	 * it.
	 */
	public final static int SOURCE_TYPE_EXTERNAL = 1;
	public final static int SOURCE_TYPE_INTERNAL = 2;

	/**
	 * The -1 defaults are never seen by callers, because both constructors assign imageType and
	 * sourceType.
	 */
	private String imageId = null;
	private int imageType = -1;
	private InputStream imageStream = null;
	private int sourceType = -1;

	/**
	 * Applicable to external resources
	 * 
	 * @param id
	 * @param imageType
	 */

	public Image(String id, int imageType) {
		super();
		// Object type code 6 marks this graphic object as an image.
		type = TYPE_IMAGE;
		this.imageType = imageType;
		this.imageId = id;
		// An external image carries only an id and type, so getImageStream() returns null.
		sourceType = SOURCE_TYPE_EXTERNAL;
	}

	/**
	 * Applicable to internal resources
	 * 
	 * @param id
	 * @param imageType
	 * @param imageStream
	 */
	public Image(String id, int imageType, InputStream imageStream) {
		type = TYPE_IMAGE;
		this.imageType = imageType;
		this.imageStream = imageStream;
		this.imageId = id;
		// For an internal image the content comes from the stream.
		sourceType = SOURCE_TYPE_INTERNAL;
	}

	/**
	 * @return the imageId
	 */
	public String getImageId() {
		return imageId;
	}

	/**
	 * @param imageId
	 *            the imageId to set
	 */
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	/**
	 * @return the imageType
	 */
	public int getImageType() {
		return imageType;
	}

	/**
	 * @param imageType
	 *            the imageType to set
	 */
	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	/**
	 * @return the imageStream
	 */
	public InputStream getImageStream() {
		return imageStream;
	}

	/**
	 * @return the sourceType
	 */
	public int getSourceType() {
		return sourceType;
	}

}
