/*
 * Creates an office document renderer by class name through reflection and exposes its document,
 * page and rendering calls to the viewer. The constructor stores the logging and listener
 * references and instantiates the class through its constructor that takes a
 * MultiFormatImageDecoder. It then registers this object as the renderer's logger listener, adds
 * the optional status listener and font finder, and passes the shared staticDate as a setting.
 * Later calls delegate straight to the renderer. The log methods route messages to the supplied
 * jiLogger or, when there is none, to jiLogManager, gated by trace flags.
 */
package ji.filter.office;

import com.renririx.util.api.Abortable;
import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.OfficeRendererInterface;
import com.renririx.util.api.StatusListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Closeable;
import java.io.InputStream;
import java.util.Date;

import ji.filter.ViewoneFontFinder;
import ji.filter.jiDecoder;
import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

public class jiOfficeRenderer implements LoggerListener
{
	protected final OfficeRendererInterface renderer;
	protected final jiLogger logger;
	protected final String logPrefix;
	protected final String parentId;
	protected final StatusListener statusListener;
	protected final MultiFormatImageDecoder imageDecoder;
	/**
	 * Shared by all instances and read only inside the constructor, so it must be set before a
	 * renderer is created for it to take effect.
	 */
	public static Date staticDate = null;

	public jiOfficeRenderer(String rendererClassName, String LogString, String id, MultiFormatImageDecoder imageDecoder, jiLogger logger,
		String logPrefix, StatusListener statusListener, ViewoneFontFinder fontFinder
	)
		throws Exception
	{
		this.parentId = id;
		this.logger = logger;
		this.logPrefix = logPrefix;
		this.statusListener = statusListener;
		this.imageDecoder = imageDecoder;

		log("Creating " + LogString);
		try
		{
			// Any reflection failure, such as a missing class or a missing one-argument
			// constructor, becomes a plain Exception with the same message.
			renderer = (OfficeRendererInterface)Class.forName(rendererClassName)
				.getConstructor(MultiFormatImageDecoder.class).newInstance(imageDecoder);
		}
		catch(Exception e)
		{
			log("Unable to create " + LogString);
			throw new Exception("Unable to create " + LogString);
		}

		if(renderer == null)
		{
			log("Unable to create " + LogString);
			throw new Exception("Unable to create " + LogString);
		}

		log("Setting logger: " + this);
		// Registering this object lets the renderer's messages reach log(Date, int, String) below.
		renderer.addLoggerListener(this);

		if(statusListener != null)
		{
			log("Setting status listener: " + statusListener);
			renderer.addStatusListener(statusListener);
		}

		if(fontFinder != null)
		{
			log("Setting font finder");
			// The viewer's font finder is wrapped in an adapter type that the renderer accepts.
			RenririxOfficeFontFinderImpl renririxOfficeFontFinder = new RenririxOfficeFontFinderImpl(fontFinder);
			renderer.setFontFinder(renririxOfficeFontFinder);
		}

		if(jiOfficeRenderer.staticDate != null)
		{
			log("Setting static date");
			renderer.addSetting("CURRENT_DATE", staticDate);
		}
	}

	public int openDocument(InputStream in, boolean hasExcel) throws Exception
	{
		return renderer.openDocument(in,hasExcel);
	}

	public int render(Graphics2D graphics, int pageNumber, float scale, Rectangle clip)
		throws Exception
	{
		// Logs only when both the filter and the office trace flags are on.
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_OFFICE))
			jiLogManager.logText(parentId, "Calling renderer for page " + pageNumber);
		return renderer.render(graphics, pageNumber, scale, clip);
	}

	public void close() throws Exception
	{
		// A renderer that does not implement Closeable is left as it is, and no error is raised.
		if(renderer instanceof Closeable)
			((Closeable)renderer).close();
	}

	public int blockForPage(int pageNumber)
		throws Exception
	{
		return renderer.blockForPage(pageNumber);
	}

	public int getPageCount() throws Exception
	{
		return renderer.getPageCount() ;
	}

	public float getPageWidth(int page) throws Exception
	{
		return renderer.getPageWidth(page);
	}

	public float getPageHeight(int page) throws Exception
	{
		return renderer.getPageHeight(page);
	}

	public void log(String message)
	{
		// Messages go to logger without logPrefix, since only log(Throwable) prepends it.
		if(logger!=null)
			logger.log(message);
		else
		{
			if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
				jiLogManager.logText(parentId, message);
		}
	}

	public void log(Throwable th)
	{
		if(logger!=null)
			logger.log(logPrefix + th.getMessage(),th);
		else
			jiLogManager.handleException(parentId, th);
	}

	public void log(Date date, int severity, String message)
	{
		// Messages with severity 5 or 2 are always forwarded, others only when office tracing is
		// on. Without a logger, log(String) then still drops them unless filter tracing is on.
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_OFFICE) || severity == 5 || severity == 2)
			log(message);
	}

	public jiDecoder getDecoderForRenderOnly()
	{
		return new DecoderForRenderOnly()
		{
			public int render(Graphics2D g, int page, float scale, Rectangle clip)
				throws Exception
			{
				// Locks on the anonymous decoder object, so concurrent renders through the same
				// decoder run one at a time.
				synchronized(this)
				{
					Graphics2D g2 = null;
					try
					{
						// The background is painted on a copy so the scale and colour changes do
						// not leak into g, which is passed unscaled to render.
						g2 = (Graphics2D)g.create();
						g2.setColor(Color.white);
						g2.scale(scale, scale);
						// The clip is in unscaled units, so with scale 2 a clip of (10, 10, 50,
						// 50) fills device pixels 20 to 120 on both axes.
						g2.fillRect(clip.x, clip.y, clip.width, clip.height);
						return jiOfficeRenderer.this.render(g, page, scale, clip);
					}
					finally
					{
						// Disposing in finally releases the copy even when render throws.
						if(g2 != null)
							g2.dispose();
					}
				}
			}
		};
	}

	public void abort()
	{
		// A renderer without Abortable support ignores both abort and clearAbort.
		if(renderer instanceof Abortable)
			((Abortable)renderer).abort();
	}

	public void clearAbort()
	{
		if(renderer instanceof Abortable)
			((Abortable)renderer).clearAbort();
	}
}
