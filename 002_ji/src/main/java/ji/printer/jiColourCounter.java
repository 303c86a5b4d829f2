/*
 * Gathers colour statistics for an image by registering as an ImageConsumer on its producer.
 * startCounting resets the counter and starts production. The producer then pushes pixels through
 * setPixels, and each pixel is added to a ColorInfo. For models with alpha, each pixel is also
 * checked for transparency and can be written into a per-pixel alpha mask. imageComplete sets the
 * finished flag and wakes waiters. Every query blocks in waitForCompletion until that happens and
 * throws IllegalStateException if counting never started.
 */
package ji.printer;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.image.ColorInfo;

public class jiColourCounter implements ImageConsumer
{
    /**
     * Replaced on each startCounting call, with 256 passed as its initial size.
     */
    private ColorInfo counter;
	/**
	 * Set once any pixel's alpha is below 255.
	 */
	private boolean hasTransparency = false;
	/**
	 * Set only for partial alpha, from 1 to 254, which a plain on/off mask cannot express.
	 */
	private boolean hasAlphaTransparency = false;
	/**
	 * Also serves as the monitor for the wait and notify between the producer and the query
	 * methods.
	 */
	private AtomicBoolean finished = new AtomicBoolean(false);
    private AtomicBoolean started = new AtomicBoolean(false);
    private ImageProducer producer;
    /**
     * One byte per pixel in row-major order, holding each pixel's alpha. Entries for fully
     * transparent pixels, or pixels never delivered, stay 0.
     */
    private byte[] mask = null;
    private int width;

    private final boolean includeMask;
    
    /**
     * @param producer source of the image pixels
     * @param includeMask if true an attempt is made to generate a mask bitmap
     */
    public jiColourCounter(ImageProducer producer, boolean includeMask)
    {
        this.includeMask = includeMask;
        this.producer = producer;
    }

    public void setDimensions(int width, int height)
    {
        if(finished.get())
        {
            throw new RuntimeException("Image size changed after image started and finished.");
        }

        this.width = width;
    	
    	if(includeMask)
    	{
    		// The mask is allocated only here, so getMask returns null when includeMask is false
    		// or the producer never reports dimensions.
    		mask = new byte[width * height];
    	}
    }

    public void setProperties(Hashtable hashtable)
    {
    }

    public void setColorModel(ColorModel cm)
    {
    }

    public void setHints(int hintflags)
    {
    }
    
    /**
     * The flags are set before startProduction because a producer may deliver every pixel and call
     * imageComplete before that call returns.
     */
    public void startCounting()
    {
        counter = new ColorInfo(256);
        finished.set(false);
        started.set(true);
        producer.startProduction(this);
    }
    
    private void waitForCompletion()
    {
        if(!started.get())
        {
            throw new IllegalStateException("Colour counting was not started.");
        }
        
        synchronized(finished)
        {
            // Interrupts are swallowed and waiting resumes, so a query returns only once
            // imageComplete has run.
            while(!finished.get())
            {
                try
                {
                    // timed wait so the flag is re-checked regularly
                    finished.wait(1000L);
                }
                catch(InterruptedException e)
                {
                }
            }
        }
    }
    
    public boolean hasTransparency()
    {
        waitForCompletion();
    	return hasTransparency;
    }
    
    public int[] getAllColours()
    {
        waitForCompletion();
        return counter.getColors();
    }
    
    public int getSingleColour()
    {
        waitForCompletion();
    	return counter.getColor();
    }
    
    public boolean hasAlphaTransparency()
    {
        waitForCompletion();
    	return hasAlphaTransparency;
    }
    
    public int getTotalColours()
    {
        waitForCompletion();
    	return counter.getColorCount();
    }

    public void setPixels(final int x, final int y, final int w, final int h, ColorModel model, byte[] pixel, int off, int scansize)
    {
        if(pixel != null)
        {
            if(finished.get())
            {
                throw new RuntimeException("Image data received after image complete.");
            }

            for(int j = 0; j < h; j++)
            {
                for(int i = 0; i < w; i++)
                {
                    // Masking with 0xFF turns byte values 128 to 255 into palette indices instead
                    // of negative numbers.
                    int colour = model.getRGB((int) pixel[off + j * scansize + i] & 0xFF);
                    registerColour(colour, model, x + i, y + j);
                }
            }
        }
    }

    public void setPixels(final int x, final int y, final int w, final int h, ColorModel model, int[] pixel, int off, int scansize)
    {
        if(pixel != null)
        {
            if(finished.get())
            {
                throw new RuntimeException("Image data received after image complete.");
            }

            for(int j = 0; j < h; j++)
            {
                for(int i = 0; i < w; i++)
                {
                    int colour = model.getRGB(pixel[off + j * scansize + i]);
                    registerColour(colour, model, x + i, y + j);
                }
            }
        }
    }
    
    /**
     * Updates the transparency flags and mask for one pixel, then counts its colour. Pixels from
     * models without alpha only reach the counter.
     */
    private void registerColour(int colour, final ColorModel model, final int x, final int y)
    {
    	if(model.hasAlpha())
        {
            // Keeps only the top byte. For example, 0x80FF0000 gives 0x80000000, which sets both
            // hasTransparency and hasAlphaTransparency.
            int alphaChannel = colour & 0xFF000000;
            
            if(!hasTransparency &&
            		alphaChannel != 0xFF000000)
            {
            	hasTransparency = true;
            }

            if(!hasAlphaTransparency &&
            		alphaChannel != 0x00000000 &&
            		alphaChannel != 0xFF000000)
            {
            	hasAlphaTransparency = true;
            }
            
            if(alphaChannel != 0x00000000)
            {
        		if(includeMask)
        		{
        			// only need the mask if not fully transparent
        			if(x + (y * width) < mask.length)
        			{
        				// The unsigned shift yields 0 to 255, so 0x80 alpha is stored as the byte
        				// 0x80.
        				mask[x + (y * width)] = (byte) (alphaChannel >>> 24);
        			}
        		}
            }
        }
    	
        // Fully transparent pixels are counted too, so a transparent region adds its colour to the
        // total.
        counter.addColor(colour);
    }
    
    public byte[] getMask()
    {
        waitForCompletion();
    	return mask;
    }
    
    /**
     * status is not checked, so error and abort notifications also end waiting. The consumer is
     * removed and the flag is set under the monitor so waiters see the change together with the
     * notify.
     */
    public void imageComplete(int status)
    {
        synchronized(finished)
        {
            producer.removeConsumer(this);
            finished.set(true);
            finished.notifyAll();
        }
    }
    
    /**
     * Looks for black/white only
     * @return true if only black and white pixels exist, greyscale does not count
     */
    public boolean isBlackAndWhite()
    {
        // Zero colours is reported as not black and white.
        waitForCompletion();
        if(counter.getColorCount() <= 0)
        {
            return false;
        }
        
        if(counter.getColorCount() > 2)
        {
        	// too many in any case
            return false;
        }
        
        int [] colours = counter.getColors();
        // OR-ing in full alpha ignores transparency, so transparent black 0x00000000 counts as
        // black 0xFF000000.
        int c1 = colours[0] | 0xFF000000;

        // Note: should never get more than 2 colours
        if(c1 != 0xFF000000 && c1 != 0xFFFFFFFF)
        {
            // first colour not B/W
            return false;
        }
        
        // A single black or white colour is enough.
        if(colours.length < 2)
        {
            return true;
        }

        int c2 = colours[1] | 0xFF000000;
        if(c2 != 0xFF000000 && c2 != 0xFFFFFFFF)
        {
            // 2nd colour not B/W
            return false;
        }
        
        return true;
    }
}
