/*
 * Renders Java2D drawing calls into a PDF content stream, adding image embedding, attributed text
 * and paint conversion on top of the base graphics class. Images are embedded once per value of
 * the IMAGE_ID rendering hint, and later draws with the same id reuse the stored indirect
 * reference from a map taken from the writer. Attributed text is split into style runs:
 * right-to-left text is Arabic-shaped and reversed, backgrounds are filled first, then each run is
 * drawn through drawString(String). That method writes a PDF text object with synthetic italic and
 * bold, character spacing that matches AWT widths, and optional space-based justification.
 * setPaint maps colors to opacity graphics states, gradients to axial shadings, and other paints
 * to image patterns.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.ImgRaw;
import com.renririx.rendering.RenderingHintKey;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

/**
 * Extends PdfGraphics2D
 * with Image handling. There is a cache to avoid 
 * embedding the same image twice. When converting
 * image to JPEG, image types which include 
 * alpha channel are excluded from automatic compression.
 */
public class ZPdfGraphics2D  extends ZPdfGraphics2DBase
{

	/**
	 * Maps an image id hint value to the indirect reference of the already embedded image. The
	 * constructor takes the writer's own map, while createInternal gives each copy a separate copy
	 * of it.
	 */
	private HashMap imageRefById;
	
	/**
	 * Total extra width added by justification during the last drawString call. It is reset to 0
	 * on each call and grows by the justify width for each space, so 3 spaces with a width of 2
	 * give 6.
	 */
	private float justifiedOffset = 0;
	/**
	 * Set from each run in drawString(iterator). When true, the character spacing correction in
	 * drawString(String) is skipped.
	 */
	private boolean superscript;
	
	/**
	 * If the writer is both kinds of writer, the ZPdfWriter map from the second check is the one
	 * kept.
	 */
	ZPdfGraphics2D(PdfContentByte cb, float width, float height,
			FontMapper fontMapper, boolean onlyShapes,
			boolean convertImagesToJPEG, float quality)
	{
		super(cb,width,height,fontMapper,onlyShapes,convertImagesToJPEG, quality);
	    if(cb.writer instanceof ZPdfPageStreamer)
	    	imageRefById = ((ZPdfPageStreamer)cb.writer).getImageRefByIdMap();	    
	    if(cb.writer instanceof ZPdfWriter)
	    	imageRefById = ((ZPdfWriter)cb.writer).getImageRefByIdMap();
	}

 
	/**
	 * This method deals with the real image and 
	 * if needed the image mask. Images already embedded
	 * under the same image id are reused by reference.
	 */

	protected boolean drawImage(Image img, Image mask, AffineTransform inverse, Color bgColor, ImageObserver obs)
    {
		// Works on a copy so that the translate and scale below never change the caller's
		// transform.
		if (inverse == null)
			inverse = new AffineTransform();
		else
			inverse = new AffineTransform(inverse);
		// With an identity inverse and a 100x50 image, a unit-square point (u,v) maps through
		// Y_FLIP, then scale, then translate to (100u, 50-50v). The image's first PDF row
		// therefore lands at the bottom of the 100x50 box in user space.
		inverse.translate(0, img.getHeight(obs));
		inverse.scale(img.getWidth(obs), img.getHeight(obs));
		AffineTransform flipper = normalizeMatrix();
		AffineTransform Y_FLIP = AffineTransform.getScaleInstance(1, -1);
		flipper.concatenate(inverse);
		flipper.concatenate(Y_FLIP);
		double[] matrix = new double[6];
		flipper.getMatrix(matrix);
		// Images are drawn at full opacity, using a cached fill state of 255 that is created on
		// first need. The previous alpha state is restored after drawing.
		if (currentFillGState != 255) {
			PdfGState gs = fillGState[255];
			if (gs == null) {
				gs = new PdfGState();
				gs.setFillOpacity(1);
				fillGState[255] = gs;
			}
			cb.setGState(gs);
		}
		try {
			com.lowagie.text.Image image = null;
			// A non-null id that is already in the map means this image was embedded before, so no
			// pixel data is written again.
			Object obj = (Integer) this.getRenderingHint(RenderingHintKey.IMAGE_ID);
		    if(obj != null && imageRefById.containsKey(obj))
		    {
		    	PdfIndirectReference iref = (PdfIndirectReference)imageRefById.get(obj);	    	
		    	// A 1x1 placeholder that only carries the stored reference, so addImage points at
		    	// the earlier image object.
		    	image = new ImgRaw(1,1, 1,1,null);
		    	image.setDirectReference(iref);
		    }
		    else
		    {
		    	// JPEG re-encoding is used only for images without transparency, because redrawing
		    	// into TYPE_INT_RGB would drop the alpha channel.
		    	if(this.convertImagesToJPEG && !hasAlpha(img))
			    {
			    	ByteArrayOutputStream bout = null;
			    	ImageWriter iw = null;
			    	ImageWriteParam iwparam = null;
			    	ImageOutputStream ios = null;
			        bout = new ByteArrayOutputStream();
			        // Redrawing into an RGB buffer turns any Image subclass into a form the JPEG
			        // writer accepts.
			        BufferedImage newImg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
			        Graphics2D g2 = newImg.createGraphics();
			        g2.drawImage(img, 0, 0, img.getWidth(null), img.getHeight(null), null);
			        g2.dispose();
			        
			        iwparam = new JPEGImageWriteParam(Locale.getDefault());
			        // Explicit mode is needed for the quality setting on the next line to take
			        // effect; ImageWriteParam expects a value from 0 to 1.
			        iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			        iwparam.setCompressionQuality(this.jpegQuality);
			        // Takes the first registered JPEG writer. If none exists, next() throws, and
			        // the catch below turns that into IllegalArgumentException.
			        iw = ImageIO.getImageWritersByFormatName("jpg").next();
			        ios = ImageIO.createImageOutputStream(bout);
			        iw.setOutput(ios);
			        iw.write(null, new IIOImage(newImg, null, null), iwparam);
			        iw.dispose();
			        ios.close();
			        newImg.flush();
			        newImg = null;
			        image = com.lowagie.text.Image.getInstance(bout.toByteArray());
			    }
			    else
			    {
			    	image = com.lowagie.text.Image.getInstance(img, bgColor);
			    }
			    // The mask image becomes an inverted stencil mask attached to the main image.
			    if (mask != null)
				{
					com.lowagie.text.Image msk = com.lowagie.text.Image.getInstance(mask, null, true);
					msk.makeMask();
					msk.setInverted(true);
					image.setImageMask(msk);
				}
			    com.lowagie.text.Image imageSMask = null;
			    PdfIndirectReference mymaskRef = null;
			    // The soft mask is added first so that its reference can be passed into the
			    // PdfImage of the main image.
			    if ((imageSMask = image.getImageMask()) != null) {
			        PdfImage pdfSMask = new PdfImage(imageSMask, "", null);
			        PdfIndirectObject mymaskobj;
			        // Page-streamer writers take objects through addBaseObject, while other
			        // writers use addToBody.
			        if((this.cb.writer instanceof ZPdfPageStreamer))
			        {
			        	mymaskobj = ((ZPdfPageStreamer)this.cb.writer).addBaseObject(pdfSMask);
			        }
			        else
			        {
			        	mymaskobj = cb.writer.addToBody(pdfSMask);
			        }
			        mymaskRef = mymaskobj.getIndirectReference();
			        imageSMask.setDirectReference(mymaskRef);
			    }
			    PdfImage maskedImage = new PdfImage(image, "", mymaskRef);
			    PdfIndirectObject mymaskedObj;
			    if((this.cb.writer instanceof ZPdfPageStreamer))
		        {
		        	mymaskedObj = ((ZPdfPageStreamer)this.cb.writer).addBaseObject(maskedImage);
		        }
			    else
			    {
			    	mymaskedObj = cb.writer.addToBody(maskedImage);
			    }
			    PdfIndirectReference imageRef = mymaskedObj.getIndirectReference();
			    // The reference is stored under the id so that the next draw with the same
			    // IMAGE_ID hint takes the reuse branch above.
			    image.setDirectReference(imageRef);
			    this.imageRefById.put(obj, imageRef);
		    }
			// The six matrix values place the unit-square image into the transformed box computed
			// above.
			cb.addImage(image, (float) matrix[0], (float) matrix[1], (float) matrix[2],
					(float) matrix[3], (float) matrix[4], (float) matrix[5]);

			// The link area is built from the matrix scale terms and translation only, from (e,f)
			// to (a+e, d+f).
			Object hyperlinkKey = getRenderingHint(HyperLinkKey.KEY_INSTANCE);
			if (hyperlinkKey != null
					&& !hyperlinkKey.equals(HyperLinkKey.VALUE_HYPERLINKKEY_OFF)) {
				PdfAction action = new PdfAction(hyperlinkKey.toString());
				cb.setAction(action, (float) matrix[4], (float) matrix[5], (float) (matrix[0] + matrix[4]),
						(float) (matrix[3] + matrix[5]));
			}

		} catch (Exception e) {
			// Any failure while encoding or embedding is reported as IllegalArgumentException.
			throw new java.lang.IllegalArgumentException();
		}

		// Puts back the fill opacity state that was replaced before the image was drawn.
		if (currentFillGState != 255) {
			PdfGState gs = fillGState[currentFillGState];
			cb.setGState(gs);
		}
		return true;
	}
    
    /**
     * Draws attributed text run by run, so each run is drawn with its own font, color, underline
     * and superscript settings.
     */
    public void drawString(AttributedCharacterIterator iterator, float x, float y)       
    {
        ZAttributedTextParser ziterator = new ZAttributedTextParser(iterator);
        String s = ziterator.getText();
        ArrayList l = ziterator.getRuns();
        // For right-to-left text, Arabic letters are shaped, the characters are reversed, and the
        // run list is reversed as well, so run lengths still match the text. For example, runs
        // [2,3] over "abcde" become runs [3,2] over "edcba".
        if (ziterator.isRTL())
        {
        	s = flipRTL(processLigatures(s));
            ArrayList runs = new ArrayList();
            for(int i = (l.size()-1); 0 <= i; i--)
            {
                runs.add(l.get(i));
           }
            l = runs;
        }

        // Backgrounds are filled before any glyphs so that text paints over them.
        processTextBackground(s, x, y, l);
        int beginIndex = 0;
        for (int i = 0; i < l.size(); i++)
        {
        	ZTextRunAttributes zattr = (ZTextRunAttributes)l.get(i);
        	setFont(zattr.font);
        	setColor(zattr.color);
        	this.underline = zattr.underline;
        	this.superscript = zattr.superscript;
        	FontMetrics metrics;
        	// Shaping can shorten the text, so run ends are clamped to the string length, and the
        	// loop stops at the first empty run.
        	int endIndex = beginIndex + zattr.length;
        	if (s.length() < endIndex)
        		endIndex = s.length();
        	if (beginIndex == endIndex)
        		break;
        	String part = s.substring(beginIndex, endIndex);
            beginIndex = endIndex;
            drawString(part, x, y);
            // x advances by the run width measured with that run's font, and there is no advance
            // after the last run.
            if (i < l.size() - 1 )
            {
            	if (zattr.font != null)
            		metrics = getFontMetrics(zattr.font);
            	else
            		metrics = getFontMetrics();
                x += (float)metrics.getStringBounds(part, this).getWidth();            	
            }
        }
     }

    /**
     * Fills one rectangle per run that has a background color, walking the runs with the same
     * length clamping as drawString. The font and color of the last run stay set afterwards.
     */
    protected void processTextBackground(String s, float x, float y, ArrayList l)
    {
        int beginIndex = 0;
        for (int i = 0; i < l.size(); i++)
        {
        	ZTextRunAttributes zattr = (ZTextRunAttributes)l.get(i);
        	setFont(zattr.font);
        	setColor(zattr.color);
        	this.underline = zattr.underline;
        	FontMetrics metrics;
        	int endIndex = beginIndex + zattr.length;
        	if (s.length() < endIndex)
        		endIndex = s.length();
        	if (beginIndex == endIndex)
        		break;
        	String part = s.substring(beginIndex, endIndex);
            beginIndex = endIndex;

        	metrics = getFontMetrics();
        	if (zattr.font != null)
        		metrics = getFontMetrics(zattr.font);
            // Width and height are taken from the string bounds, and the ascent is used to move
            // from the baseline y up to the top of the text.
            int sw = (int)metrics.getStringBounds(part, this).getWidth();
            int sh = (int)metrics.getStringBounds(part, this).getHeight();
            int sd = metrics.getAscent();

            if (zattr.backColor != null)
            {
            	Color consrv = getColor();
            	setColor(zattr.backColor);
                setFillPaint();
                // With x=10, y=100, ascent 12, width 40 and height 16, the filled rectangle is
                // (11, 90, 42, 16).
                fillRect((int)x+1, (int)(y)-sd+2, sw+2, sh);
            	setColor(consrv);
                setFillPaint();
            }
            
            x += (float)metrics.getStringBounds(part, this).getWidth();            	

        }
    }

    /**
     * Like processTextBackground, but adjacent runs with the same background RGB are merged into
     * one rectangle. The pending rectangle is kept in px, pd, pw and ph and is flushed on a color
     * change, on a run with no background, and at the end.
     */
    protected void processTextBackground2(String s, float x3, float y, ArrayList l)
    {
        int beginIndex = 0;
        Color cback = null;
        int px = 0;
        int pd = 0;
        int pw = 0;
        int ph = 0;
    	Color consrv = getColor();
        
        for (int i = 0; i < l.size(); i++)
        {
        	ZTextRunAttributes zattr = (ZTextRunAttributes)l.get(i);
        	setFont(zattr.font);
        	setColor(zattr.color);
        	this.underline = zattr.underline;
        	FontMetrics metrics;
        	int endIndex = beginIndex + zattr.length;
        	if (s.length() < endIndex)
        		endIndex = s.length();
        	if (beginIndex == endIndex)
        		break;
        	String part = s.substring(beginIndex, endIndex);
            beginIndex = endIndex;

        	metrics = getFontMetrics();
        	if (zattr.font != null)
        		metrics = getFontMetrics(zattr.font);
            int sw = (int)metrics.getStringBounds(part, this).getWidth();
            int sh = (int)metrics.getStringBounds(part, this).getHeight();
            int sd = metrics.getAscent();


            if (zattr.backColor != null)
            {
            	// Starts a new pending rectangle at the current run's x with its ascent, width and
            	// height.
            	if (cback == null)
            	{
            		cback = zattr.backColor;
            		px = (int)x3;
            		pd = sd;
            		pw = sw;
            		ph = sh;
            	}
            	else if (zattr.backColor.getRGB() == cback.getRGB())
            	{
            		// Merging two yellow runs of widths 20 and 30 gives one rectangle of width 50,
            		// keeping the height and ascent of the taller run.
            		pw = pw + sw;
            		if ( ph < sh)
            		{
            			ph = sh;
            			pd = sd;
            		}            			
            	}
            	else
            	{
                	// A different color flushes the pending rectangle and starts a new one at this
                	// run.
                	setColor(cback);
                    setFillPaint();
                    fillRect(px, (int)(y)-pd, pw, ph);
                	cback = zattr.backColor;
            		px = (int)x3;
            		pd = sd;
            		pw = sw;
            		ph = sh;            		
            	}
            }
            else if (cback != null)
            {
            	setColor(cback);
                setFillPaint();
                fillRect(px, (int)(y)-pd, pw, ph);
                cback = null;
            }
            
            // The run x advances even for runs without a background, so later rectangles stay
            // aligned with the text.
            x3 += (float)metrics.getStringBounds(part, this).getWidth();            	
        }
    	if (cback != null)
    	{
        	setColor(cback);
            setFillPaint();
            fillRect(px, (int)(y)-pd, pw, ph);
            cback = null;
    	}

    	// Restores the color that was current before the method ran.
    	setColor(consrv);
        setFillPaint();
    }
    
    /**
     * Applies the attributes at the iterator's current position to the graphics state, starting
     * with underline off. Each key is applied to the font current at that moment, so a FONT key
     * replaces whatever earlier keys set.
     */
    protected void doAttributes(AttributedCharacterIterator iterator)
    {
        this.underline = false;
        Map    map  = iterator.getAttributes();
        Object keys[] = map.keySet().toArray();

        for(int ii = 0; ii < keys.length; ii++)
        {
            if(!(keys[ii] instanceof TextAttribute))
                continue;

            TextAttribute attr = (TextAttribute)keys[ii];

            if(attr.equals(TextAttribute.FONT))
            {
               setFont((java.awt.Font)iterator.getAttributes().get(attr));
               continue;
            }

            if(attr.equals(TextAttribute.UNDERLINE))
            {
               if(iterator.getAttributes().get(attr) == TextAttribute.UNDERLINE_ON)
                 this.underline = true;
               continue;
            }

            // SIZE values that are Integer or Float resize the current font while keeping its
            // style; values of any other type are ignored.
            if(attr.equals(TextAttribute.SIZE))
            {
                Object value = iterator.getAttributes().get(attr);

                if(value instanceof Integer)
                {
                    int size = ((Integer)value).intValue();
                    setFont(getFont().deriveFont(getFont().getStyle(), size));
                }
                else
                if(value instanceof Float)
                {
                    float size = ((Float)value).floatValue();
                    setFont(getFont().deriveFont(getFont().getStyle(), size));
                }
                continue;
            }

            if(attr.equals(TextAttribute.FOREGROUND))
            {
                setColor((Color)iterator.getAttributes().get(attr));
                continue;
            }

            // FAMILY, POSTURE and WEIGHT copy the current font's attribute map, replace that one
            // entry and derive a new font from it.
            if(attr.equals(TextAttribute.FAMILY))
            {
                Font        theFont = getFont();
                Map         temp    = theFont.getAttributes();
                temp.put(TextAttribute.FAMILY, iterator.getAttributes().get(attr));
                setFont(theFont.deriveFont(temp));
                continue;
            }

            if(attr.equals(TextAttribute.POSTURE))
            {
                Font        theFont = getFont();
                Map         temp    = theFont.getAttributes();
                temp.put(TextAttribute.POSTURE, iterator.getAttributes().get(attr));
                setFont(theFont.deriveFont(temp));
                continue;
            }

            if(attr.equals(TextAttribute.WEIGHT))
            {
                Font        theFont = getFont();
                Map         temp    = theFont.getAttributes();
                temp.put(TextAttribute.WEIGHT, iterator.getAttributes().get(attr));
                setFont(theFont.deriveFont(temp));
                continue;
            }
        }
    }
    
	/**
	 * Draw the string.  
	 * @param s the <code>String</code> to be drawn
	 * @param x the x-coordinate
	 * @param y the y-coordinate
	 */
	public void drawString(String s, float x, float y) {
		// An empty string returns before any paint or text state is changed.
		if (s.length() == 0)
			return;

		setFillPaint();
		// In shapes-only mode, glyph outlines are drawn as vector paths instead of PDF text.
		if (onlyShapes) {
			drawGlyphVector(font.layoutGlyphVector(getFontRenderContext(), s.toCharArray(), 0, s.length(), 0), x, y);
		}
		else {
			int mode = PdfContentByte.TEXT_RENDER_MODE_FILL;
			// The transform is saved in at and restored after the text object. The baseline offset
			// and font transform are applied and normalized to page space, then y is flipped
			// because PDF text runs upward.
			AffineTransform at = getTransform();
			AffineTransform inverse = getTransform();
			inverse.translate(x, y);
			inverse.concatenate(font.getTransform());
			setTransform(inverse);
			inverse = normalizeMatrix();

			AffineTransform flipper = AffineTransform.getScaleInstance(1, -1);
			inverse.concatenate(flipper);
			double[] mx = new double[6];
			inverse.getMatrix(mx);
			cb.beginText();
			cb.setFontAndSize(baseFont, fontSize);
			// Synthetic slant is used only when the font's face name equals its requested name.
			// The slant is 15 when the AWT italic angle is 0 and the negated angle otherwise, so
			// at scale 1 the shear term becomes 0.15.
			if (font.isItalic() && font.getFontName().equals(font.getName())) {
			    float angle = baseFont.getFontDescriptor(BaseFont.ITALICANGLE, 1000);
			    float italicAngle = font.getItalicAngle();
			    float italic;
			    if (italicAngle == 0)
			    	italic = 15;
			    else
			    	italic = -italicAngle;
			    // slant synthetically only when the base font carries no italic angle
			    if (angle == 0)
					mx[2] = italic * (float)getTransform().getScaleY() / 100;
			}
			cb.setTextMatrix((float) mx[0], (float) mx[1], (float) mx[2], (float) mx[3], (float) mx[4], (float) mx[5]);
			// A non-regular WIDTH attribute sets horizontal scaling to 100 divided by the stretch,
			// so a stretch of 2 gives 50. The scaling is reset to 100 after the text is shown.
			Float stretch = (Float)font.getAttributes().get(TextAttribute.WIDTH);
			if (stretch == null)
			    stretch = TextAttribute.WIDTH_REGULAR;
			if (!TextAttribute.WIDTH_REGULAR.equals(stretch)) {
			    cb.setHorizontalScaling(100 / stretch.floatValue());
			}
			float outline = 0;
			// Synthetic bold applies only when the PostScript name has no "bold" in it. It strokes
			// the glyph outlines with a line width of size times (weight minus 1) times scaleY
			// divided by 30, so a 12pt font at WEIGHT_BOLD 2.0 and scale 1 gives 0.4.
			if (baseFont.getPostscriptFontName().toLowerCase().indexOf("bold") < 0) {
			    Float wt = (Float)font.getAttributes().get(TextAttribute.WEIGHT);
			    if (wt == null)
			    	wt = font.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR;
			    if (font.isBold() || wt.floatValue() >= TextAttribute.WEIGHT_SEMIBOLD) {
			        if (font.getFontName().equals(font.getName())) {
				            outline = font.getSize2D() * (wt.floatValue() - TextAttribute.WEIGHT_REGULAR) * (float)getTransform().getScaleY() / 30f;
				            if (outline != 1f) {
					            // Fill plus stroke mode needs a plain Color, which is used as the
					            // stroke color with an opacity state cached by alpha.
					            if (realPaint instanceof Color) {
						            mode = PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE;
						            cb.setTextRenderingMode(mode);
						            cb.setLineWidth(outline);
						            Color so = (Color)realPaint;
							        int alpha = so.getAlpha();
							        if (alpha != currentStrokeGState) {
								        currentStrokeGState = alpha;
								        PdfGState gs = strokeGState[alpha];
								        if (gs == null) {
									          gs = new PdfGState();
									          gs.setStrokeOpacity(alpha / 255f);
									          strokeGState[alpha] = gs;
								        }
								        cb.setGState(gs);
							        }
						            cb.setColorStroke(so);
				            	}
				            }
			        }
			    }
			}
			
			double width = 0;
			boolean boo = false;
			if (font.getSize2D() > 0.0f) {
				Object obj = this.getRenderingHint(HyperLinkKey.KEY_INSTANCE);
				if (s.length() > 0 || (obj != null && ! obj.equals(HyperLinkKey.VALUE_HYPERLINKKEY_OFF))) {
					// Text is measured at a 1000-unit size for precision. A 10pt font gives a
					// factor of 100, and the width is scaled back when the derived font is
					// transformed.
					float factor = 1000f / font.getSize2D();
					Font ft = font.deriveFont(AffineTransform.getScaleInstance(factor, factor));
					Rectangle2D rect = ft.getStringBounds(s, getFontRenderContext());
					width = rect.getWidth();
					if (ft.isTransformed()) {
						boo = true;
						width = width / factor;
					}
					
					if (obj != null && ! obj.equals(HyperLinkKey.VALUE_HYPERLINKKEY_OFF)) {
						double height = rect.getHeight();
						if (boo) {
							height = height / factor;
						}
						// The link rectangle starts at the current text line position and spans
						// the measured width and height.
						double xt = cb.getXTLM();
						double yt = cb.getYTLM();
						PdfAction action = new PdfAction(obj.toString());
						cb.setAction(action, (float)xt, (float)yt, (float)(width + xt), (float)(height + yt));
					}
					if (s.length() > 1 && !superscript) {
						// Spreads the difference between the AWT width and the PDF font width over
						// the gaps between characters. A width of 50 against 47 over 4 characters
						// gives 1 per gap.
						float adjust = ((float)width - baseFont.getWidthPoint(s, fontSize)) / (s.length() - 1);
						cb.setCharacterSpacing(adjust);
					}
				}
			}
			float justifyWidth = -1f;
			justifiedOffset = 0f;
			Float justifyObj = (Float)this.getRenderingHint(RenderingHintKey.JUSTIFY_WIDTH);
			if (justifyObj != null)
			{
				justifyWidth = justifyObj;
			}
			// A missing or non-positive JUSTIFY_WIDTH hint shows the string unchanged.
			if (justifyWidth <= 0)
			{
				cb.showText(s);
			}
			else
			{
				// negative text array offsets widen each space by justifyWidth
				float wordSpace = (float)((-1f * justifyWidth * 1000.0) / fontSize);
				PdfTextArray array = new PdfTextArray();
				StringBuffer buffer = new StringBuffer();
				for (int x1 = 0; x1 < s.length(); x1++)
				{
					char c = s.charAt(x1);
					// Each space flushes the word collected so far, then adds the offset and the
					// space itself, so consecutive spaces each get the full extra width.
					if (c != ' ')
					{
						buffer.append(c);
					}
					else
					{
						if (0 < buffer.length())
						{
							array.add(buffer.toString());
							buffer.delete(0, buffer.length());
						}
						array.add(wordSpace);
						array.add(" ");
						justifiedOffset += justifyWidth;
					}
				}
				if (0 < buffer.length())
				{
					array.add(buffer.toString());
				}
				cb.showText(array);
			}
			// Character spacing is reset only in the case where it may have been set above.
			if (s.length() > 1) {
				cb.setCharacterSpacing(0);
			}
			if (!TextAttribute.WIDTH_REGULAR.equals(stretch)) {
				cb.setHorizontalScaling(100);
			}
			if (mode != PdfContentByte.TEXT_RENDER_MODE_FILL) {
				cb.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL);
			}
			cb.endText();
			// The transform is restored before the underline so that the line is drawn in user
			// space at the original x and y.
			setTransform(at);
			// The underline thickness and its drop below the baseline both come from asPoints(50,
			// fontSize). The length is the measured width, which stays 0 when the font size is not
			// positive.
			if (underline) {
				int offset = 50;
			    double scale = asPoints(offset, (int)fontSize);
			    Stroke savedStroke = this.originalStroke;
			    this.setStroke(new BasicStroke((float) scale));
			    float yt = (float)(y + asPoints(offset, (int)fontSize));
			    draw(new Line2D.Double(x, yt, x + width, yt));
			    this.setStroke(savedStroke);			}
		}
	}
	
	/**
	 * Sets the fill or stroke source from the current paint: colors through cached opacity states,
	 * gradients as axial shadings, textures and other paints as patterns. Texture and other paints
	 * fall back to gray when anything fails.
	 */
	protected void setPaint(boolean invert, double width, double height, boolean fill) {
		AffineTransform transform = getTransform();
		if (paint instanceof Color)
		{
			Color color = (Color)paint; 
			{
		        // Opacity states are cached per alpha value from 0 to 255 and set only when the
		        // alpha differs from the current one, which saves repeated state changes for
		        // same-alpha drawing.
		        int alpha = color.getAlpha();
		        if (fill) {
			        if (alpha != currentFillGState) {
				        currentFillGState = alpha;
				        PdfGState gs = fillGState[alpha];
				        if (gs == null) {
					          gs = new PdfGState();
					          gs.setFillOpacity(alpha / 255f);
					          fillGState[alpha] = gs;
				        }
				        cb.setGState(gs);
			        }
		        	cb.setColorFill(color);
		        }
		        else {
			        if (alpha != currentStrokeGState) {
				        currentStrokeGState = alpha;
				        PdfGState gs = strokeGState[alpha];
				        if (gs == null) {
					          gs = new PdfGState();
					          gs.setStrokeOpacity(alpha / 255f);
					          strokeGState[alpha] = gs;
				        }
				        cb.setGState(gs);
			        }
		        	cb.setColorStroke(color);
		        }
			}
		}
		else if (paint instanceof GradientPaint) {
			GradientPaint gp = (GradientPaint)paint;
			// The gradient end points are moved into device space by the current transform and
			// into PDF y by normalizeY before the shading is built.
			Point2D p1 = gp.getPoint1();
			transform.transform(p1, p1);
			Point2D p2 = gp.getPoint2();
			transform.transform(p2, p2);
			Color c1 = gp.getColor1();
			Color c2 = gp.getColor2();
			PdfShading shading = PdfShading.simpleAxial(cb.getPdfWriter(), (float)p1.getX(), normalizeY((float)p1.getY()), (float)p2.getX(), normalizeY((float)p2.getY()), c1, c2);
			PdfShadingPattern pat = new PdfShadingPattern(shading);
			if (fill)
				cb.setShadingFill(pat);
			else
				cb.setShadingStroke(pat);
		}
		else if (paint instanceof TexturePaint) {
			try {
				TexturePaint texture = (TexturePaint)paint;
		        BufferedImage img = texture.getImage();
		        Rectangle2D rect = texture.getAnchorRect();
		        com.lowagie.text.Image pimg = com.lowagie.text.Image.getInstance(img, null);
		        PdfPatternPainter pattern = cb.createPattern(pimg.getWidth(), pimg.getHeight());
		        AffineTransform inverse = normalizeMatrix();
		        inverse.translate(rect.getX(), rect.getY());
		        // The pattern matrix maps one image cell onto the anchor rectangle, and the
		        // negative y scale flips the image. A 20x10 anchor over a 40x20 image gives scales
		        // 0.5 and -0.5.
		        inverse.scale(rect.getWidth() / pimg.getWidth(), -rect.getHeight() / pimg.getHeight());
		        double mx[] = new double[6];
		        inverse.getMatrix(mx);
		        pattern.setPatternMatrix((float)mx[0], (float)mx[1], (float)mx[2], (float)mx[3], (float)mx[4], (float)mx[5]);
	            pimg.setAbsolutePosition(0, 0);
		        pattern.addImage(pimg, true);
				if (fill)
					cb.setPatternFill(pattern);
				else
					cb.setPatternStroke(pattern);
			}
			catch (Exception e) {
				if (fill)
					cb.setColorFill(Color.gray);
				else
					cb.setColorStroke(Color.gray);
			}
		}
		else {
			try {
				// The image keeps an alpha channel unless the paint reports itself as opaque.
				int type = BufferedImage.TYPE_4BYTE_ABGR;
				if (paint.getTransparency() == java.awt.Transparency.OPAQUE)
					type = BufferedImage.TYPE_3BYTE_BGR;
				BufferedImage img = new BufferedImage((int)this.width, (int)this.height, type);
				Graphics2D g = (Graphics2D)img.getGraphics();
				g.transform(transform);
			    // The page rectangle is mapped back into user space, so after g.transform the fill
			    // covers the whole page-sized image.
			    Shape holes = transform.createInverse().createTransformedShape(new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight()));
		        g.setPaint(paint);
		        g.fill(holes);				
				if (invert)
				{
					AffineTransform inverse = new AffineTransform();
					inverse.scale(1, -1);
					inverse.translate(-width, -height);
					g.drawImage(img, inverse, null);
				}
				g.dispose();
				com.lowagie.text.Image pimg = com.lowagie.text.Image.getInstance(img, null);
				// The whole page-sized raster becomes a single pattern cell.
				PdfPatternPainter pattern = cb.createPattern(this.width, this.height);
	            pimg.setAbsolutePosition(0, 0);
				pattern.addImage(pimg);
				if (fill)
					cb.setPatternFill(pattern);
				else
					cb.setPatternStroke(pattern);
			}
			catch (Exception e) {
				if (fill)
					cb.setColorFill(Color.gray);
				else
					cb.setColorStroke(Color.gray);
			}
		}
		
	}
	
	/**
	 * Image types other than BufferedImage are first drawn into an ARGB BufferedImage. A Boolean
	 * "hasTransparency" property takes precedence over scanning the pixels.
	 */
	protected boolean hasAlpha(Image img)
	{
		boolean ret = false;
		if (!(img instanceof BufferedImage))
		{
			BufferedImage tmp = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = tmp.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			img = tmp;
		}
		// An image that was not a BufferedImage has already been converted by this point.
		BufferedImage bimg = ((BufferedImage)img);
		Object obj = bimg.getProperty("hasTransparency");
		if (obj instanceof Boolean)
		{
			ret = ((Boolean)obj).booleanValue();
		}
		else if (! bimg.getColorModel().hasAlpha())
		{
			ret = false;
		}
		else
		{
			// The scan stops at the first pixel with alpha below 255; in the worst case every
			// pixel is read.
			finishTest:
				for (int y1 = 0; y1 < bimg.getHeight(); y1++)
				{
					for (int x1 = 0; x1 < bimg.getWidth(); x1++)
					{
						int ival = bimg.getRGB(x1, y1);
						// getRGB returns default ARGB, so alpha is the top byte.
						int alpha = (ival >> 24) & 255;
						if (alpha != 255)
						{
							ret = true;
							break finishTest;
						}
					}
				}
		}
		return ret;
	}
	

    /**
     * Copies characters outside the Arabic block as they are and passes each maximal Arabic run to
     * ArabicLigaturizer for shaping. Null or empty input gives "".
     */
    public String processLigatures(String s)
    {
    	if (s == null || s.length() <= 0)
    		return "";
    	int len = s.length();
    	char[] input = s.toCharArray();
		char[] ligs = new char[len];
		int shapedLen;
		// search first Arabic unicode multiple characters
		int x = 0; // start of Arabic characters sequence
		int y = 0; // output index

		int i = 0;
		while(i < len) {
			if(input[i] < 0x0600 || input[i] > 0x06ff) {
				// is not Arabic
				ligs[y] = input[i];
				i++;
				y++;
				continue;
			}
			// search end of Arabic characters sequence
			x = i; // start of Arabic characters sequence
			i++;
			while(i < len) {
				if(input[i] < 0x0600 || input[i] > 0x06ff) {
					// is not Arabic
					break;
				}
				i++;
			}
			// shape multiple Arabic characters
			shapedLen= ArabicLigaturizer.arabic_shape( input, x, i - x, ligs, y, i - x, 0);
			y += shapedLen;			
		}
		return new String(ligs, 0, y);

    }

    /**
     * Reverses the string one char at a time; null or empty input gives "".
     */
    public String flipRTL(String s)
    {
    	if (s == null || s.length() <= 0)
    		return "";
    	int len = s.length();
    	char[] input = s.toCharArray();
		char[] flip = new char[len];
		int x = len - 1;
		int y = 0;
		while (0 <= x)
		{
			flip[y] = input[x];
			x--;
			y++;
		}
		return new String(flip);	
    }
	 
	 /**
	  * Used only by createInternal, so the instance fields start at their defaults.
	  */
	 private ZPdfGraphics2D(){}
	 
	 /**
	  * The copy gets its own copy of the image reference map, so ids embedded through the copy are
	  * not added to this instance's map, and it takes the current justifiedOffset.
	  */
	 protected PdfGraphics2D createInternal()
	 {
		 ZPdfGraphics2D copy = new ZPdfGraphics2D();
		 copy.imageRefById = new HashMap(this.imageRefById);
		 copy.justifiedOffset = this.justifiedOffset;
		 return (PdfGraphics2D)copy;
	 }	 
	 
}
