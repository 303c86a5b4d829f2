/*
 * Picks the encoder color-model code for an image, and for byte-backed indexed BufferedImages
 * writes the PNG itself. The code is 3 or 2 by color count, replaced by the count's alpha code (5
 * or 6) when the color model has alpha or a transparent color is forced. After writing directly it
 * returns OUTPUT_ALREADY_WRITTEN instead of a code, telling the caller the stream already holds
 * the image.
 */
package ji.util;

import com.bridalix.image.PngEncoder;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

import ji.image.ImageOutputStreamGetter;

import sun.awt.image.ToolkitImage;

public class PngEncoderUtil {

	/**
	 * Negative, so it cannot collide with any of the model codes returned below.
	 */
	public static final int OUTPUT_ALREADY_WRITTEN = -42;
	
	public static int getEncoderColorModel(ImageOutputStreamGetter output, Color forceTransparent, Image image, int colorCount) throws IOException {
		int ret;
		int alphaModel;
		// For example 200 colors gives 3 with alpha code 5, and 300 colors gives 2 with alpha code
		// 6.
		if (colorCount <= 255) {
			ret = 3;
			alphaModel = 5;
		} else {
			ret = 2;
			alphaModel = 6;
		}
		ColorModel colorModel = null;
		if (image instanceof java.awt.image.BufferedImage) {
			java.awt.image.BufferedImage buffImg = (java.awt.image.BufferedImage)image;
			colorModel = buffImg.getColorModel();
			if (colorModel instanceof IndexColorModel) {
				// indexed images use the palette models regardless of the color count
				ret = 3;
				if (colorModel.hasAlpha() || forceTransparent != null)
					ret = 5;
				
				IndexColorModel indexCM = (IndexColorModel)colorModel;
				DataBuffer dataBuf = buffImg.getRaster().getDataBuffer();
				// Direct encoding needs byte pixel data and an output getter; otherwise execution
				// falls through and only a code is returned.
				if (dataBuf instanceof DataBufferByte && output!=null) {
					if (forceTransparent != null) {
						indexCM = ColorUtil.applyTransparentColor(indexCM, forceTransparent);
					}
					DataBufferByte dbb = (DataBufferByte)dataBuf;
					OutputStream outputStream = output.get(ImageOutputStreamGetter.Type.PNG);
					// A null stream from the getter also falls through to returning a code.
					if (outputStream != null) {
						PngEncoder.encode(indexCM, dbb.getData(), buffImg.getWidth(), buffImg.getHeight(), outputStream, 4);
						return OUTPUT_ALREADY_WRITTEN;		
					}
				}				
			}
		} else if (image instanceof ToolkitImage) {
			colorModel = ((ToolkitImage)image).getColorModel();
		}
		// Alpha or forced transparency replaces every earlier choice, including the indexed one,
		// with the count-based alpha code.
		if (colorModel != null && colorModel.hasAlpha())
			ret = alphaModel;
		if (forceTransparent != null)
			ret = alphaModel;
		
		return ret;		
	}
}
