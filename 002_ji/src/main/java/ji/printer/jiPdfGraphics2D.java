/*
 * Extends a PDF Graphics2D base with a drawImage that inspects an image's colours before embedding
 * it. It counts colours with jiColourCounter, which also builds an alpha mask, and computes the
 * PDF placement matrix from the transform and image size. Then it either skips a single
 * transparent colour, fills a rectangle for a single colour, embeds a black-and-white image, or
 * PNG-encodes the image as indexed or true colour with an optional mask. A hyperlink rendering
 * hint becomes a link over the image area, and the fill graphics state is set to full opacity
 * while the image is added.
 */
package ji.printer;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfGraphics2D;
import com.lowagie.text.pdf.ZPdfGraphics2DBase;
import com.bridalix.image.PngEncoder;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ji.util.PngEncoderUtil;

public class jiPdfGraphics2D extends ZPdfGraphics2DBase
{
    private static final boolean DEBUG = false;
    
    /**
     * A 0 to 255 identity ramp, used as the red, green and blue of a grey palette so that mask
     * byte v shows as grey level v.
     */
    private static final byte [] ALL_BYTE_VALUES_SORTED = new byte[256];
    
    static
    {
        for(int i = 0; i <= 255; i++)
        {
            ALL_BYTE_VALUES_SORTED[i] = (byte) i;
        }
    }
    
	public jiPdfGraphics2D(PdfContentByte cb, float width, float height,
			FontMapper fontMapper, boolean onlyShapes,
			float quality)
	{
		super(cb, width, height, fontMapper, onlyShapes, false, quality);
	}
    
    /**
     * Always returns true, even when embedding fails or nothing is drawn.
     */
    protected boolean drawImage(final Image img, Image maskImg, AffineTransform xform, final Color bgColor, final ImageObserver obs)
    {
        // detect transparency, if more than 1 colour this will need to
        // apply the the pixel alpha values
        
        jiColourCounter counter = new jiColourCounter(img.getSource(), true);
        // Counting runs while the matrix is prepared. The getters called later block until the
        // producer has delivered every pixel.
        counter.startCounting();
        
        // make sure we don't change parameter
        AffineTransform at;
        // Works on a copy so the caller's transform is not modified.
        if (xform == null)
        {
        	at = new AffineTransform();
        }
        else
        {
        	at = new AffineTransform(xform);
        }
        
        int w = img.getWidth(obs);
        int h = img.getHeight(obs);
        // These steps map the image's unit square with y flipped. For w 100 and h 50, point (u,v)
        // goes to (100u, 50 - 50v), so v 0 lands at the top row, before the base's normalizing
        // matrix is applied.
        at.translate(0, h);
        at.scale(w, h);
        AffineTransform normalized = this.normalizeMatrix();
        normalized.concatenate(at);
        normalized.concatenate(AffineTransform.getScaleInstance(1, -1));
        double[] matrix = new double[6];
        normalized.getMatrix(matrix);
        // Index 255 is a fully opaque fill state. It is created once, cached in fillGState, and
        // applied so that an earlier fill alpha does not fade the image.
        if (currentFillGState != 255) {
            PdfGState gState = fillGState[255];
            if (gState == null) {
                gState = new PdfGState();
                gState.setFillOpacity(1);
                fillGState[255] = gState;
            }            
            cb.setGState(gState);
        }
        
        // These calls wait for colour counting to finish.
        int totalColours = counter.getTotalColours();
        boolean hasTransparency = counter.hasTransparency();
        boolean hasAlphaTransparency = counter.hasAlphaTransparency();

        boolean forceMask = false;
        boolean storeAsBlackAndWhite = false;
        boolean storeAsIndexed = false;
        boolean storeAsPngWithAlpha = false;

        int colorEncodingMode = 0;

        // a single transparent colour draws nothing unless a hyperlink is attached
        Object hyper = getRenderingHint(PdfGraphics2D.HyperLinkKey.KEY_INSTANCE);

        // Nothing is drawn for an image of one transparent colour unless a hyperlink hint needs
        // the link rectangle.
        if(totalColours == 1 && hasTransparency &&
                (hyper == null)) {
            return true;
        }
        else if(totalColours == 1)
        {
            // The rectangle uses xform's translation and scale times the image size. For example,
            // translation 10,20 with scale 2 and a 30 by 40 image fills 10,20,60,80. No image is
            // embedded on this path.
            Color oldColour = getColor();
            
            // all pixels same colour make background out of a filled rectangle
            setColor(new Color(counter.getSingleColour()));
            fillRect(xform.getTranslateX(), xform.getTranslateY(), xform.getScaleX() * w, xform.getScaleY() * h);
            
            setColor(oldColour);
        }
        else if(totalColours <= 2 && counter.isBlackAndWhite())
        {
            storeAsBlackAndWhite = true;
        }
        else
        {
        	try
            {
                // Encoder modes 3, 5 and OUTPUT_ALREADY_WRITTEN collapse to 3 for indexed storage,
                // and 2 and 6 collapse to 2. Any other mode, or an IOException, leaves all store
                // flags false, so no image is embedded.
                colorEncodingMode = PngEncoderUtil.getEncoderColorModel(null, null, img, totalColours);
                                
        		if(colorEncodingMode == 3 ||
        				colorEncodingMode == 5 ||
						colorEncodingMode == PngEncoderUtil.OUTPUT_ALREADY_WRITTEN)
                {
            		storeAsIndexed = true;
                    colorEncodingMode = 3;
                }
                else if(colorEncodingMode == 2 ||
                        colorEncodingMode == 6)
                {
                    storeAsPngWithAlpha = true;
                    colorEncodingMode = 2;
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        
        boolean addMask = false;
        
        // hasAlphaTransparency implies hasTransparency, so with forceMask false a mask is added
        // exactly when any pixel has alpha below 255 and no mask image was supplied.
        if(maskImg == null)
        {
        	if(hasTransparency &&
        			!hasAlphaTransparency &&
	        		!forceMask)
        	{
        		// fully transparent pixels only mask
        		addMask = true;
        	}
        	else if(hasAlphaTransparency &&
        			!forceMask)
        	{
        		// alpha flagged for all pixels with mask
        		addMask = true;
        	}
        }
        
        if(storeAsBlackAndWhite ||
        		storeAsIndexed ||
				storeAsPngWithAlpha)
        {
        	try
	        {
        		com.lowagie.text.Image pi;

        		if(storeAsBlackAndWhite)
	        	{
	        		// With the PDF library's black-and-white flag set, the AWT image is converted
	        		// to a one-bit image.
	        		pi = com.lowagie.text.Image.getInstance(img, null, true);
	        	}
        		else
        		{
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    new PngEncoder(colorEncodingMode).encode(img, os);
                    
	        		pi = com.lowagie.text.Image.getInstance(os.toByteArray());
        		}
        	
	        	if(addMask ||
	        			maskImg != null)
	        	{
	        		com.lowagie.text.Image maskInstance;
	        		
	        		if(maskImg != null)
	        		{
		        		maskInstance = com.lowagie.text.Image.getInstance(maskImg, null, true);
	        		}
	        		else
	        		{
                        IndexColorModel maskPalette = new IndexColorModel(8, 
                                256, 
                                ALL_BYTE_VALUES_SORTED, // r
                                ALL_BYTE_VALUES_SORTED, // g
                                ALL_BYTE_VALUES_SORTED // b
                        );
                        
                        // by default everything transparent
                        byte[] maskBits = counter.getMask();
                        
                        WritableRaster maskPixels = maskPalette.createCompatibleWritableRaster(w, h);
                        // setDataElements needs maskBits to hold w times h bytes. The counter
                        // sized it from the producer's reported dimensions.
                        maskPixels.setDataElements(0, 0, w, h, maskBits);
                        
                        BufferedImage maskImage = new BufferedImage(maskPalette, maskPixels, false, null);
                        
	                    ByteArrayOutputStream mask = new ByteArrayOutputStream();
                        new PngEncoder(0).encode(maskImage, mask);
	                    maskInstance = com.lowagie.text.Image.getInstance(mask.toByteArray());
	        		}
	        		
	                // The grey image becomes a mask and is not inverted, so the stored alpha
	                // values decide how much of each pixel shows.
	                maskInstance.makeMask();
	                maskInstance.setInverted(false);
	        		pi.setImageMask(maskInstance);
	        	}

	            // The six values are the a, b, c, d, e and f entries of the PDF image placement
	            // matrix computed above.
	            cb.addImage(pi,
	                    (float) matrix[0],
	                    (float) matrix[1],
	                    (float) matrix[2],
	                    (float) matrix[3],
	                    (float) matrix[4],
	                    (float) matrix[5]);
	        }
	        catch (IOException e)
	        {
	        	e.printStackTrace();
	        }
	        catch (BadElementException e)
	        {
	        	e.printStackTrace();
	        }
	        catch (DocumentException e)
	        {
	        	e.printStackTrace();
	        }
        }
        
        if ( (hyper != null) && (!hyper.equals(PdfGraphics2D.HyperLinkKey.VALUE_HYPERLINKKEY_OFF)) )
        {
            PdfAction action = new PdfAction(hyper.toString());
            // The link rectangle runs from (e,f) to (a+e, d+f) and ignores b and c. For a 100, d
            // 50, e 10 and f 20 it covers 10,20 to 110,70.
            cb.setAction(action, (float) matrix[4], (float) matrix[5], (float) (matrix[0] + matrix[4]), (float) (matrix[3] + matrix[5]));
        }
        
        // Puts back the caller's fill graphics state after the opaque state used for the image.
        if (currentFillGState != 255) {
            PdfGState gs = fillGState[currentFillGState];
            cb.setGState(gs);
        }

        return true;

    }
    
    /**
     * Truncates each value to int, so a width of 60.7 fills 60.
     */
    private void fillRect(double x, double y, double w, double h)
	{
    	fillRect((int)x, (int)y, (int)w, (int)h);
	}
}
