/*
 * Renders annotation text into a jiRamLineBytes image through the inherited
 * TextModelFactory.getTextImage, and builds a 256-entry indexed colour model that maps each 8-bit
 * pixel value of that image to a colour and alpha. getTextImage wraps the annotation in an adapter
 * and supplies a factory that creates jiRamLineBytes buffers. It attaches the colour model only
 * when ditherInFill is set. getTextImageColorModel keeps no state: it fills local palette arrays,
 * builds a normal model and an RGB-inverted model that share one alpha table, and returns one of
 * the two.
 */
package ji.font;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.jiAnnotationParseHelper;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.font.api.jiFontResource;
import ji.image.RamLineBytesInterface;
import ji.image.jiRamLineBytes;
import ji.util.jiUtilSimple;
import ji.v1event.jiStatusListener;

import valritor.util.jiBaseUtil;

@SuppressWarnings("serial")
public class jiFontImage extends TextModelFactory
{
	//jiFontImage constructor
	public jiFontImage()
	{
		super();
	}//constructor()
	
	
	/**
	 * Adapter that exposes a jiAnnotationItem through the TextModelAnnotationItem interface; each
	 * method forwards straight to the wrapped item, so setTextCropped writes the cropped flag back
	 * onto the annotation itself.
	 */
	public static class AppletTextModelAnnotationItem implements TextModelAnnotationItem
	{
		private final jiAnnotationItem annotItem;
		
		public AppletTextModelAnnotationItem(jiAnnotationItem annotItem)
		{
			this.annotItem = annotItem;
		}
		public jiAnnotationItem getActualAnnotation() { return annotItem; }		
		public String getText() { return annotItem.getText(); }
		public int getTextAlignment() { return annotItem.getTextAlignment(); }
		public int getExtendedTextAlignment() { return annotItem.getExtendedTextAlignment(); }
		public jiRectangle getRectangle() { return annotItem.getRectangle(); }
		public jiFontResource getFontResource(jiAnnotationParseHelper helper) { return annotItem.getFontResource(helper); }
		public int getTextRotation() { return annotItem.getTextRotation(); }
		public int getFlip() { return annotItem.getFlip(); }
		public int getRotation() { return annotItem.getRotation(); }
		public boolean isAllowTextRubberbandHeightAdjust() { return annotItem.isAllowTextRubberbandHeightAdjust(); }
		public long getTextBorderWidth() { return annotItem.getTextBorderWidth(); }
		public long getTextBorderHeight() { return annotItem.getTextBorderHeight(); }
		public boolean isNewFont() { return annotItem.isNewFont(); }
		public void setTextCropped(boolean t) { annotItem.setTextCropped(t); }
	}


	/**
	 * Returns the rendered text image, or null if the base renderer returns null. The colour flags
	 * (transparent, inverse, fore, back, invert and the squareCorner options) only matter through
	 * the colour model, which is set only when ditherInFill is true.
	 */
	public final static jiRamLineBytes getTextImage(
			jiRamLineBytes sizeOfRealText, String text, jiFontResource fontResource, boolean transparent, boolean inverse,
			Color fore, Color back, int textWidth, int textHeight, boolean invert, double scale, Dimension sizeOfPaddedText,
			Dimension borderSize, Rectangle currentSelected, Rectangle alreadySelected,
			boolean showCurrentSelected, int[] rgbAlreadySelected, int[] rgbCurrentSelected,
			int[] windowPixels, int[] tempPixels, String[] lineBuffer, int lineCount, int maxWidth,
			boolean ditherInFill, jiStatusListener sl, jiAnnotationParseHelper helper, 
			String fontResName, boolean colorDecolor, int annotationDisplay, 
			boolean squareCornerBackground, boolean squareCornerTransparent,
			Dimension sizeOfActualOriginalText, double zoom, 
			jiDimension sizeOfBorder, double fontScaleX, double fontScaleY, jiDimension pageMediaSize,
			jiAnnotationItem annotItem, int mediaPrepFlip, int mediaPrepRotation, double langDlgScaleXUp, double langDlgScaleYUp,
			boolean newFont, boolean noBoundsAdjustment, int annotationRotation_0_90_180_270, int mediaPrepFlip2) throws Exception
	{
		// When jiBaseUtil.isEmpty reports the text as empty, a single space is rendered instead,
		// so the renderer always has at least one character to lay out.
		if (jiBaseUtil.isEmpty(text)) text = " ";
		
		// The base renderer allocates its line buffer through this factory, which is what lets the
		// cast below treat its result as a jiRamLineBytes.
		final RamLineBytesFactory lineBytesFactory = new RamLineBytesFactory()
		{
			public RamLineBytesInterface createRamLineBytes(int rotation, int flip, long dataLength, String tag, boolean big,
					int lineCount, boolean preallocateHeightIfSmall)
			{
				return new jiRamLineBytes(rotation, flip, dataLength, tag, big, lineCount, preallocateHeightIfSmall);
			}
		};
		
		jiRamLineBytes rlb = (jiRamLineBytes) TextModelFactory.getTextImage(sizeOfRealText, text, fontResource,
				textWidth, textHeight, scale, sizeOfPaddedText, borderSize, currentSelected,
				alreadySelected, showCurrentSelected, rgbAlreadySelected, rgbCurrentSelected, windowPixels, tempPixels,
				lineBuffer, lineCount, maxWidth, ditherInFill, sl, helper, fontResName,
				colorDecolor, sizeOfActualOriginalText, zoom, sizeOfBorder, fontScaleX, fontScaleY, pageMediaSize,
				new AppletTextModelAnnotationItem(annotItem), mediaPrepFlip, langDlgScaleXUp, langDlgScaleYUp,
				newFont, noBoundsAdjustment, annotationRotation_0_90_180_270, mediaPrepFlip2, true, lineBytesFactory);

		if (ditherInFill)
		{
			// For annotationDisplay 1 with colour decolouring on an opaque image, the background
			// is swapped for the dither fill colour derived from fore and back before the palette
			// is built.
			if (annotationDisplay == 1 && colorDecolor && !transparent)
				back = jiUtilSimple.getDitherInFillColor(fore, back);
			// gamma15 is passed as true, so the palette ramps from back to fore unless the
			// squareCorner options select a flat foreground palette.
			if(rlb!=null)				
				rlb.setColorModel(getTextImageColorModel(transparent, inverse, fore, back, invert, true, squareCornerBackground, colorDecolor, squareCornerTransparent));
		}
		return rlb;
	}	
	//getTextImage()
	

  public final static ColorModel getTextImageColorModel(boolean transparent, boolean inverse, Color fore, Color back, boolean invert, boolean gamma15, boolean squareCornerBackground, boolean colorDecolor, boolean squareCornerTransparent)
  {
		// cmReversed uses the same alpha table as cm, but each RGB component is replaced by 255
		// minus its value; invert decides which of the two is returned.
		ColorModel cmReversed = null;
    ColorModel cm = null;

		int red, green, blue;
		int deltaRed, deltaGreen, deltaBlue;
		
		// The arrays are indexed by pixel value 0..255. In every branch, entry 255 is the
		// foreground colour and entry 0 stands for background: fully transparent in the
		// transparent case, the back colour otherwise.
		byte[] a = new byte[256];
		byte[] r = new byte[256];
		byte[] g = new byte[256];
		byte[] b = new byte[256];
		
		if(transparent)
		{
	    if(fore==null) fore = Color.black;
			red =   fore.getRed() & 0xff;
			green = fore.getGreen() & 0xff;
			blue =  fore.getBlue() & 0xff;
			
	    if( !gamma15 )
	    {
	    	// Without the gamma ramp, every entry holds the solid foreground colour, and only
	    	// alpha separates index 0 (fully transparent) from ink.
	    	for(int i=1; i<255; i++) 
	    	{
	    		a[i] = (byte)255;
	    		r[i] = (byte)red;
	    		g[i] = (byte)green;
	    		b[i] = (byte)blue;
	    	}
	    	a[255] = (byte)255;
	    	r[255] = (byte)red;
	    	g[255] = (byte)green;
	    	b[255] = (byte)blue;
	    	a[0] = 0;
	    	r[0] = (byte)red;
	    	g[0] = (byte)green;
	    	b[0] = (byte)blue;
	    		    	
	    	if( !squareCornerTransparent ) a[255] = (byte)127;
	    }
	    else if( squareCornerBackground )
	    {
	    	// Flat foreground palette again; the i>0 test leaves a[0] at 0, so pixel 0 stays fully
	    	// transparent.
	    	for(int i=0; i<256; i++)
	    	{
	    		if(i>0) a[i] = (byte)255;
	    		else a[i] = (byte)i;
	    		r[i] = (byte)red;
	    		g[i] = (byte)green;
	    		b[i] = (byte)blue;
	    	}
	    }
	    else
	    {
		    // Gamma ramp: entries 1..254 blend linearly from back to fore, and integer division
		    // truncates toward zero. For example, with back white and fore black the delta is
		    // -255, so entry 128 gets 255 + 128*-255/255 = 255 - 128 = 127.
		    if(back==null) back = Color.white;
			  deltaRed =   (fore.getRed() - back.getRed());
			  deltaGreen = (fore.getGreen() - back.getGreen());
			  deltaBlue =  (fore.getBlue() - back.getBlue());		  
			  red =   back.getRed() & 0xff;
			  green = back.getGreen() & 0xff;
			  blue =  back.getBlue() & 0xff;
	    		
        for(int i=1; i<255; i++)
        {
        	a[i] = (byte)255;
        	r[i] = (byte)(red + i*deltaRed/255);
        	g[i] = (byte)(green + i*deltaGreen/255);
        	b[i] = (byte)(blue + i*deltaBlue/255);
        }
        a[255] = (byte)255;
        r[255] = (byte)fore.getRed();
        g[255] = (byte)fore.getGreen();
        b[255] = (byte)fore.getBlue();
        a[0] = 0;
        r[0] = (byte)fore.getRed();
        g[0] = (byte)fore.getGreen();
        b[0] = (byte)fore.getBlue();
	    }
	    
	    // Unless squareCornerTransparent is set, full-ink pixels (index 255) are drawn at alpha
	    // 127 in all three transparent branches.
	    if( !squareCornerTransparent ) a[255] = (byte)127;

		  //Non-Inverse version of normal color model
		  cm = new IndexColorModel(8, 256, r, g, b, a);

		  //Inverted version of normal color model
			for(int i=0; i<256; i++)
			{
				r[i] = (byte)(255-r[i]);
				g[i] = (byte)(255-g[i]);
				b[i] = (byte)(255-b[i]);
			}
			cmReversed = new IndexColorModel(8, 256, r, g, b, a);
	  }
		else
		{
	    // Opaque case: both colours get defaults (black ink on white), so index 0 can always be
	    // filled from back.
	    if(fore==null) fore = Color.black;
	    if(back==null) back = Color.white;
		
			red =   fore.getRed() & 0xff;
			green = fore.getGreen() & 0xff;
			blue =  fore.getBlue() & 0xff;
			
			// The ramp is skipped only when inverse and squareCornerBackground are both set; in
			// that case entries 1..255 are flat foreground and entry 0 is back.
			if( gamma15 && (!inverse || !squareCornerBackground) )
			{
			  deltaRed =   (fore.getRed() - back.getRed());
			  deltaGreen = (fore.getGreen() - back.getGreen());
			  deltaBlue =  (fore.getBlue() - back.getBlue());		  
			  red =   back.getRed() & 0xff;
			  green = back.getGreen() & 0xff;
			  blue =  back.getBlue() & 0xff;

        for(int i=1; i<255; i++)
        {
        	a[i] = (byte)255;
        	r[i] = (byte)(red + i*deltaRed/255);
        	g[i] = (byte)(green + i*deltaGreen/255);
        	b[i] = (byte)(blue + i*deltaBlue/255);
        }
        a[255] = (byte)255;
        r[255] = (byte)fore.getRed();
        g[255] = (byte)fore.getGreen();
        b[255] = (byte)fore.getBlue();
        a[0] = (byte)255;
        r[0] = (byte)back.getRed();
        g[0] = (byte)back.getGreen();
        b[0] = (byte)back.getBlue();
			}
			else
			{
	    	for(int i=1; i<255; i++) 
	    	{
	    		a[i] = (byte)255;
	    		r[i] = (byte)red;
	    		g[i] = (byte)green;
	    		b[i] = (byte)blue;
	    	}
	    	a[255] = (byte)255;
	    	r[255] = (byte)red;
	    	g[255] = (byte)green;
	    	b[255] = (byte)blue;
	    	a[0] = (byte)255;
	    	r[0] = (byte)back.getRed();
	    	g[0] = (byte)back.getGreen();
	    	b[0] = (byte)back.getBlue();
			}
			
			// Here the half-alpha rule applies to the background entry 0 rather than the ink
			// entry: without squareCornerTransparent, the background is drawn at alpha 127 over
			// whatever lies beneath.
			if( !squareCornerTransparent ) a[0] = (byte)127;
			else a[0] = (byte)255;
			
      //Non-Inverse version of normal color model
      cm = new IndexColorModel(8, 256, r, g, b, a);
      
		  //Inverted version of normal color model
			for(int i=0; i<256; i++)
			{
				r[i] = (byte)(255-r[i]);
				g[i] = (byte)(255-g[i]);
				b[i] = (byte)(255-b[i]);
			}
			cmReversed = new IndexColorModel(8, 256, r, g, b, a);
		}
		
		// invert selects the RGB-inverted palette; the alpha values are the same in both models.
		if(invert) cm = cmReversed;
		
		return cm;
	}
}//jiFontImage
