/*
 * Implements jiFontFactory as a singleton: the private constructor leaves getInstance as the only
 * way to get an instance. Most methods delegate to static helpers in jiFontUtils and
 * jiFontUtilsBase. The class's own logic is getPixelFontHeight, which turns a size and a zoom
 * percentage into a pixel height, and getFontResource, which logs failures and returns null
 * instead of throwing.
 */
package ji.font;

import java.awt.Component;
import java.awt.Font;
import java.util.Locale;

import ji.annotate.jiAnnotationParseHelper;
import ji.document.jiDocumentConfig;
import ji.font.api.jiFontFactory;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class jiFontFactoryJava implements jiFontFactory
{

	private jiFontFactoryJava()
	{
		super();
	}

	@Override
	public Font createFont(String fontName_in, int style_in, int size_in)
	{
		return new Font(fontName_in, style_in, size_in);
	}

	@Override
	public final Font createFontFromFontSource(final String fontPath, final int fontStyle, final int fontSize,
			final jiStatusListener jiStatus,final Object parentX,final String fontRes, final boolean inline)
	{
		// parentX must be a java.awt.Component or null, otherwise the cast throws
		// ClassCastException.
		return jiFontUtils.createFontFromFontSource(fontPath, fontStyle, fontSize, jiStatus, (Component) parentX, fontRes,
				inline);
	}
	
	@Override
	public boolean isTextFont(jiFontListItem item, String str) {
		return jiFontUtils.isTextFont(item,str);
	}
	
	@Override
	public jiFontListItem getStandardHiResFont(jiStatusListener jiStatus,String inFont,String inStyle,boolean isLowRes) {
		return jiFontUtils.getStandardHiResFont(jiStatus,inFont,inStyle,isLowRes);
	}

	@Override
	public int getFontHeight(jiFontListItem item) throws Exception
	{
		return jiFontUtils.getFontHeight(item);
	}

	@Override
	public String matchFont(final String fontName,final String className)
	{
		return jiFontUtils.matchFont(fontName, className);
	}
	
	public int getPixelFontHeight(
		int size,
		int resolution,
		double zoom,
		jiAnnotationParseHelper jiAnnot
		)
	{
		int pixelHeight = 0;

		// resolution 0: size is in points and scaled by zoom; 1: size is already in pixels
		if(resolution == 0) {
			int baseSize = size;
			// Example with the config flag set: size 10 at zoom 100 gives 10 * 2.0 * 100 / 100 =
			// 20, which is above the minimum 6, and 20 * 100 / 120 = 16 by integer division. The
			// floor applies before the final scaling, so the result can drop below 6, since 6
			// becomes 5.
			if (jiAnnot.getDocumentConfig().isSet(jiDocumentConfig.FILENET)) {
				final double filenetFontScaleRate = 2.0;
				pixelHeight = (int) (baseSize * filenetFontScaleRate * zoom / 100);
				final int minFontSize = 6;
				pixelHeight = (pixelHeight < minFontSize) ? minFontSize : pixelHeight;
				pixelHeight = pixelHeight*100/120;
			} else {
				// Example: size 12 at zoom 50 gives 6, while zoom 25 gives 3, which is raised to
				// the minimum 6.
				pixelHeight = (int) (baseSize * zoom / 100);
				final int minFontSize = 6;
				pixelHeight = (pixelHeight < minFontSize) ? minFontSize : pixelHeight;
			}
			
		} else if(resolution == 1)
			pixelHeight = size;
		else 
			throw new RuntimeException("Invalid units");
		return pixelHeight;
	}	
	
	@Override
	public ji.font.api.jiFontResource getFontResource(jiFontListItem item, boolean display,jiStatusListener jiStatus,
			 jiAnnotationParseHelper jiAnnot)
	{
		ji.font.api.jiFontResource ret=null;
		try {
			 ret = jiFontUtils.getFontResource(jiAnnot.getComponent(),jiAnnot.getParentId(), item, display, jiStatus);
		} catch (Exception e) {
			// Exceptions are logged against the parent id and null is returned, so callers must
			// handle a null resource.
			jiLogManager.handleException(jiAnnot.getParentId(),e);
		}	
		return ret;
	}
	
	static jiFontFactoryJava factory = null;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	static public synchronized jiFontFactory getInstance()
	{
		if (factory==null)			
		{
			factory = new jiFontFactoryJava();
		}	
		return factory;
	}

	@Override
	public boolean isRemoteFont(String fontName) {
		return jiFontUtilsBase.isRemoteFont(fontName);
	}

	@Override
	public boolean isLocalFont(String fontName) {
		return jiFontUtilsBase.isLocalFont(fontName);
	}
	
	@Override
	public String getFontFamily(Font f, Locale locale) {
		return jiFontUtilsBase.getFontFamily(f, locale);
	}

}
