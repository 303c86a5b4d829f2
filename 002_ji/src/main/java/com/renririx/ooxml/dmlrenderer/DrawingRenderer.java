/*
 * Draws one embedded picture into a destination rectangle on a Java2D graphics, and falls back to
 * a bundled placeholder image when that fails. A constructor captures the resource, the
 * destination and crop rectangles, an image id from the rendering context and a grayscale flag.
 * render passes these to the instance drawImage, which picks a path by image type: EMF is painted
 * offscreen through EmfWriter, WMF through ImgWMF, and other formats are decoded by a
 * MultiFormatImageDecoder. Results are 0 for success and 4 when the image failed and the
 * placeholder was drawn or attempted. The static drawImage and notImplemented use no instance
 * state and work from a URL string or a given decoder.
 */
package com.renririx.ooxml.dmlrenderer;

import com.renririx.io.StreamCopier;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.common.ResourceInfo;
import com.renririx.ooxml.dml.BlipFill;
import com.renririx.rendering.RenderingHintKey;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.MultiFormatImageDecoderFailedException;
import com.renririx.util.api.ViewONEObjectFactory;
import com.renririx.wmf.ImgWMF;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used to render Drawing Objects
 */
public class DrawingRenderer 
{
    /**
    * Constructor
    */
    public DrawingRenderer(ResourceInfo resource, Rectangle2D.Float destRect, Rectangle2D.Float cropRect, RenderingContext context)
    {
    	this.destRect = destRect;
    	this.cropRect = cropRect;
    	this.resource = resource;
		// imageId is requested from the context with the resource's id string; drawImage later
		// sets it as the IMAGE_ID rendering hint around the draw.
		imageId = context.getUniqueImageId (resource.getIdAsString ());
    }

    /**
    * Constructor
    */
    // Default Constructor without any argument
    public DrawingRenderer()
    {
    }

    public DrawingRenderer (BlipFill blipFill, Rectangle2D.Float dest, RenderingContext context)
    {
    	destRect = dest;
    	// The fill's source rectangle becomes the crop, which is handed to the decoder together
    	// with the stream rather than applied as a clip at draw time.
    	cropRect = blipFill.getSourceRect();
    	resource = blipFill.getRl();
		imageId = context.getUniqueImageId (resource.getIdAsString ());
		// grayScale only affects the decoder branch of drawImage; EMF and WMF images are drawn in
		// colour regardless.
		grayScale = blipFill.isGrayScale();
    }

    /**
      * Constructor
      */
    
    public DrawingRenderer(RenderingContext context)
    {
        // Do nothing
    }

    /**
     * This will render a blip stream using drawimage.
     */ 
    
    public int render (Graphics2D g2d,RenderingContext context)
    {
        int rc = 0;
        try
        {
            // The resource's image type selects the branch in drawImage, and its fill opacity,
            // where -1 means none, sets the alpha for the decoder branch.
            rc = drawImage (g2d, resource.getInputStream(), resource.getImgType(),
                    resource.getFillBlipOpacity(), imageId, destRect, 
                    cropRect, context);
            
                // The resource is disposed as soon as drawImage returns normally.
                resource.dispose();
                if (rc != 0)
                {
                    // Any nonzero code, including a failure code returned by EmfWriter.paint, is
                    // collapsed to 4 and the placeholder is drawn over the destination rectangle.
                    rc = 4;
                    MultiFormatImageDecoder decoder = context.getImageDecoder();
                    notImplemented (g2d, destRect, context, imageId, decoder);
                }

        }
        catch (Exception e)
        {
            // An exception while reading or drawing is treated like a failure code: rc becomes 4
            // and the placeholder is drawn.
            rc = 4;
            MultiFormatImageDecoder decoder = context.getImageDecoder();
            notImplemented (g2d, destRect, context, imageId, decoder);
        }

        return rc;
    }

    /**
     * This method is used to draw not implemented image.
     */ 
    
    public static void notImplemented (Graphics2D g2d,
                                       Rectangle2D.Float rect, RenderingContext context, int imageId,
                                       MultiFormatImageDecoder decoder)
    {
        // The placeholder is a JPEG loaded from the classpath beside this class; it is decoded
        // without a crop and stretched to the rectangle, with coordinates truncated to int.
        InputStream is = DrawingRenderer.class.getResourceAsStream ("notImplemented.jpg");
        BufferedImage image = null;
        try
        {
            image = decoder.getBufferedImage (is, imageId, "image/jpeg", null);
 
            if (image != null)
            {
                g2d.drawImage (image,
                            (int)rect.getX(),
                            (int)rect.getY(), (int)rect.getWidth(),
                            (int)rect.getHeight(),null);
            }
        }
        catch (IOException ioe)
        {
        	// Failures here are only logged at level 2, so the caller is not told whether the
        	// placeholder actually appeared.
        	context.getLogger().log (2, ioe);
        }
        catch (MultiFormatImageDecoderFailedException e)
        {
        	context.getLogger().log (2, e);
        }
    }

    //	Draw an image at the position of the Page using the Java2D routines
    /**
     * This method is used to draw the image
     */
    
    public static int drawImage (Graphics2D g2d, String urlStr,
                                 Rectangle2D.Float rect,
                                 Rectangle2D.Float cropRect,
                                 RenderingContext context)

    {
        int rc = 0;
        // In this static variant the image id is derived from the URL string, and the decoder is
        // built from a resource locator for that URL rather than taken from the context.
        int imageId = context.getUniqueImageId (urlStr);

        BufferedImage image = null;
        ViewONEObjectFactory oFactory = context.getObjectFactory();
        MultiFormatImageDecoder decoder = oFactory.createMultiFormatImageDecoder (oFactory.createResourceLocator (urlStr));
        try
        {
            // The crop rectangle is applied by the decoder while decoding.
            image = decoder.getBufferedImage (cropRect);
        }
        catch (MultiFormatImageDecoderFailedException e)
        {
        	context.getLogger().log (2, e);
       		rc = 4;
        }
        catch (IOException ioe)
        {
        	context.getLogger().log (2, ioe);
       		rc = 4;
        }

        // A null image covers both a thrown decode failure and a decoder that returned nothing;
        // either way the placeholder is drawn and 4 is returned.
        if (image == null)
        {
            notImplemented (g2d, rect, context, imageId, decoder);
            return 4;
        }

        // The IMAGE_ID hint tags this draw for the decoder's plotter and is cleared afterwards, so
        // later drawing on the same graphics carries no id.
        g2d.setRenderingHint (RenderingHintKey.IMAGE_ID, new Integer(imageId));
        decoder.getPlotter (g2d).drawImage (g2d,image,
                    (int)rect.getX(),
                    (int)rect.getY(), (int)rect.getWidth(),
                    (int)rect.getHeight(),null);
        g2d.setRenderingHint (RenderingHintKey.IMAGE_ID, null);

        return rc;
    }

    /**
     * This method is used to draw from an inputStream into the specified Rectangle.
     */
    
    public int drawImage (Graphics2D g2d, InputStream inputStream, int type,
                          int fillBlipOpacity, int imageId,
                          Rectangle2D.Float parentRect, Rectangle2D.Float cropRect,
                          RenderingContext context)
    {
        int rc = 0;

        byte buf[] = null;
        InputStream ins = inputStream;

        //  If it is an Enhanced Metafile (Windows), then render the data
        //  using the EmfWriter class into an offscreen image.
        if (type == DrawingRenderer.TYPE_EMF)
        {
            // EmfWriter reads the metafile from the stream and reports its bounds, which size the
            // offscreen image.
            EmfWriter emfw = new EmfWriter (ins, context.getImageDecoder(), context.getLogger());

            // Without bounds from the metafile, a 1 by 1 image at offset 0,0 is used.
            int width = 1;
            int height = 1;
            int xOff= 0;
            int yOff=0;
            if (emfw.getBounds() != null)
            {
                width = emfw.getBounds().width;
                height = emfw.getBounds().height;
                // Negating the bounds origin moves the metafile's top-left corner to 0,0 in the
                // offscreen image; for example, bounds x of 100 gives xOff -100.
                xOff= -1 * emfw.getBounds().x;
                yOff= -1 * emfw.getBounds().y;
            }

            // Check to make sure that the requested image size wont be
            // larger than our maximum allowed setting
            int maxAllowable = 4000;
            int maxSpecified;
            if (width >= height)
            {
                maxSpecified = width;
            }
            else
            {
                maxSpecified = height;
            }

            float metaScaleFactor = 1;

            // Example: bounds of 8000 by 2000 exceed the 4000 limit on the longer side, so the
            // factor is 8000/4000 = 2.0 and the offscreen image is 4000 by 1000; sizes up to 4000
            // keep a factor of 1.
            if (maxSpecified > maxAllowable)
            {
                metaScaleFactor = (float)maxSpecified/(float)maxAllowable;
            }

            // This will end up being the size of the actual image, unless the
            // user has requested something that is larger than we are willing
            // to provide.  If that is the case, then just used a smaller image
            BufferedImage image = new BufferedImage ((int)(width/metaScaleFactor),
                                                    (int)(height/metaScaleFactor),
                                                    BufferedImage.TYPE_INT_ARGB);
            // The offscreen ARGB image starts fully transparent, so only what EmfWriter paints
            // appears when it is copied to g2d.
            Graphics2D g2 = image.createGraphics();

            g2.setPaint (Color.WHITE);    //  set default background for MF images
            // The offset moves the metafile's bounds origin to 0,0; it is scaled with the image.
            g2.translate (xOff/metaScaleFactor, yOff/metaScaleFactor);
            // Scaling by 1/factor after the translate fits the full bounds into the capped image;
            // with a factor of 2, an 8000-unit-wide metafile lands in 4000 pixels and an xOff of
            // -100 becomes a shift of -50.
            g2.scale ((1/metaScaleFactor), (1/metaScaleFactor));

            // This will paint the emf information onto the graphics context with
            // the specified height and width.
            rc = emfw.paint (g2, parentRect.getHeight(), parentRect.getWidth());

            // Copy the data from the EmfWriter class to the REAL graphics context
            // from the caller
            g2d.drawImage (image,
                        (int)parentRect.getX(), (int)parentRect.getY(),
                        (int)parentRect.getWidth(), (int)parentRect.getHeight(), null);
        }
        else if (type == DrawingRenderer.TYPE_WMF)
        {
        try
            {
                ImgWMF wmf;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // ImgWMF takes a byte array, so the whole stream is copied into memory first.
                StreamCopier.copy (ins, bos);

                buf = bos.toByteArray();
                wmf = new ImgWMF (buf);
                Image img = null;
                MultiFormatImageDecoder decoder = context.getImageDecoder();
                // When the context supplies no decoder, one is created through the object factory,
                // if the context has one, with a BMP MIME type.
                if (decoder == null && context.getObjectFactory() != null)
                {
                    decoder = context.getObjectFactory().createMultiFormatImageDecoder (inputStream,
                                                   imageId, "image/bmp");
                }
                // ImgWMF renders the metafile to an Image with that decoder, and the result is
                // stretched to parentRect.
                img = wmf.getImage(decoder, imageId);
                g2d.drawImage(img,
    			    (int)parentRect.getX(), (int)parentRect.getY(),
    			    (int)parentRect.getWidth(), (int)parentRect.getHeight(),null);
            }
            catch(Exception e)
            {
            	// Any exception in the WMF path is logged and turned into rc 4 rather than
            	// propagated.
            	context.getLogger().log (2, e);
           		rc = 4;
            }
    	}
        //  This is the general case for the other image formats: the
        //  stream is decoded by the image decoder and painted directly.
        else
        {
            BufferedImage image = null;
            String mimeType = null;

            //  need to make sure that we use the correct mime type
            if (type == DrawingRenderer.TYPE_TIFF)
                mimeType = "image/tiff";

            // TIF and TIFF, and JPEG and JPG, are separate type codes that map to the same MIME
            // type; a type that matches none of these checks reaches the decoder with mimeType
            // still null.
            if (type == DrawingRenderer.TYPE_TIF)
                mimeType = "image/tiff";

            if (type == DrawingRenderer.TYPE_BMP)
                mimeType = "image/bmp";

            if (type == DrawingRenderer.TYPE_PNG)
                mimeType = "image/png";

            if (type == DrawingRenderer.TYPE_JPEG)
                mimeType = "image/jpeg";

            if (type == DrawingRenderer.TYPE_JPG)
                mimeType = "image/jpeg";

            if (type == DrawingRenderer.TYPE_GIF)
                mimeType = "image/gif";


            MultiFormatImageDecoder decoder = context.getImageDecoder();
            if (decoder == null && context.getObjectFactory() != null)
            {
                decoder = context.getObjectFactory().createMultiFormatImageDecoder (inputStream,
                                               imageId, "image/bmp");
            }

            try
            {
                image = decoder.getBufferedImage (inputStream, imageId, mimeType, cropRect);
            }
            catch (MultiFormatImageDecoderFailedException e)
            {
            	context.getLogger().log (2, e);
           		rc = 4;
            }
            catch (IOException ioe)
            {
            	context.getLogger().log (2, ioe);
           		rc = 4;
            }
            // Change of Opacity
            if (fillBlipOpacity != -1)
            {
                // Alpha is (100 - opacity)/100, so an opacity value of 30 draws the image at alpha
                // 0.7 and a value of 100 draws it fully transparent.
                g2d.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_OVER,
                        (100 - fillBlipOpacity)/100f));
            }
            // The decoded and already cropped image is redrawn into a TYPE_BYTE_GRAY image of the
            // same size, which removes colour and the alpha channel.
            if (grayScale)
            {
            	BufferedImage colored = image;
        		image = new BufferedImage(colored.getWidth(), colored.getHeight(),
        				BufferedImage.TYPE_BYTE_GRAY);
        		Graphics g = image.getGraphics();
        		g.drawImage(colored, 0, 0, null);
        		g.dispose();
            }

            g2d.setRenderingHint (RenderingHintKey.IMAGE_ID, new Integer(imageId));
            decoder.getPlotter (g2d).drawImage (g2d,image,
                    (int)parentRect.getX(), (int)parentRect.getY(),
                    (int)parentRect.getWidth(), (int)parentRect.getHeight(),null);
            g2d.setRenderingHint (RenderingHintKey.IMAGE_ID, null);

            // The composite is reset to opaque source-over after the draw so later drawing on g2d
            // is not faded.
            if (fillBlipOpacity != -1)
                g2d.setComposite (AlphaComposite.SrcOver);
        }

        // rc is 0 or 4 here, except on the EMF path, where it is whatever EmfWriter.paint
        // returned.
        return rc;
    }

    /**
    * Private Data Members
    */
    protected Rectangle2D.Float destRect;
    /**
     * Both rectangles are stored as passed rather than copied, so the caller's objects are the
     * ones drawn from.
     */
    protected Rectangle2D.Float cropRect;
    private ResourceInfo resource = null;
    /**
     * imageId stays -1 under the constructors that take no resource; render relies on the
     * resource, imageId and destRect set by one of the two full constructors.
     */
    private int imageId = -1;
    private boolean grayScale = false;
    
    /**
     * Image type codes compared against ResourceInfo.getImgType(); EMF and WMF take their own
     * branches in drawImage, and the remaining codes select a MIME type for the decoder.
     */
    public final static int TYPE_EMF  	= 1;
    public final static int TYPE_WMF  	= 2;
    public final static int TYPE_TIFF 	= 3;
    public final static int TYPE_TIF 	= 4;
    public final static int TYPE_BMP 	= 5;
    public final static int TYPE_PNG 	= 6;
    public final static int TYPE_JPEG 	= 7;
    public final static int TYPE_JPG 	= 8;
    public final static int TYPE_GIF 	= 9;
}
