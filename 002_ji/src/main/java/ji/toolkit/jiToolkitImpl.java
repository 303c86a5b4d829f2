package ji.toolkit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;

import ji.conversation.control.jiInputRequiredException;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.filter.output.jiImageSaveFailedException;
import ji.image.ImageOutputStreamGetter;
import ji.image.jiPrintThread12;
import ji.io.Entitlement;
import ji.logging.jiLogger;
import ji.util.PngEncoderUtil;
import ji.util.jiExceptionWrapper;
import ji.v1event.jiClientBurnerEvent;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * A document without a window, driven by the server: it opens documents, renders pages and
 * areas of pages to images, and burns annotations into them. The licence is checked when it is
 * made; without one it cannot be made.
 */
public class jiToolkitImpl extends jiDocument implements jiToolkit, jiLogger
{
	private static final long serialVersionUID = 1L;

	private final jiToolkitDefaults defaults;
	private final boolean pooled;
	private boolean ajax;

	/**
	 * @param pooled the document is held in a pool and reused for many requests
	 */
	public jiToolkitImpl(String strLog, jiToolkitDefaults defaults, Entitlement license, boolean pooled)
	{
		// Checked after the superclass is built; unchecked failures pass unchanged and checked
		// ones are wrapped, since a constructor without a throws clause cannot throw them.
		super(license, defaults.getResPath(), null, defaults.getCachePath(), strLog, false, false);
		this.defaults = defaults;
		this.pooled = pooled;
		try
		{
			defaults.checkLicense(license);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new jiExceptionWrapper(e);
		}
		if (defaults.getDocConfig() != null)
		{
			// Applied only after the licence check passes.
			getDocumentConfig().setProperties(defaults.getDocConfig());
		}
	}

	public final boolean isPooled()
	{
		return pooled;
	}

	public final jiToolkitDefaults getDefaults()
	{
		return defaults;
	}

	// ------------------------------------------------------------------ logging

	protected void logText(String strInfo)
	{
		jiLogManager.logText(getParentId(), strInfo);
	}

	@Override
	public void log(String s)
	{
		logText(s);
	}

	@Override
	public void log(String s, Throwable throwable)
	{
		logText(s);
		if (throwable instanceof Exception)
		{
			// Exceptions go to the exception handler; any other throwable is logged only as text.
			jiLogManager.handleException(getParentId(), (Exception) throwable);
		}
		else if (throwable != null)
		{
			logText(throwable.toString());
		}
	}

	// ------------------------------------------------------------------ listeners and settings

	public void addStatusListener(jiStatusListener listener)
	{
		getDocHandler().addjiStatusListener(listener);
	}

	public void removeStatusListener(jiStatusListener listener)
	{
		getDocHandler().removejiStatusListener(listener);
	}

	public void setAnnotationsSource(String s)
	{
		// The cast selects the Object overload; without it this method would call itself.
		setAnnotationsSource((Object) s);
	}

	@Override
	public void setAjax(boolean b)
	{
		ajax = b;
	}

	public final boolean isAjax()
	{
		return ajax;
	}

	// ------------------------------------------------------------------ opening

	/**
	 * Opens a local document.
	 * @param deleteInput the file is deleted once the document is closed
	 */
	@Override
	public void openLocal(LocalDocumentSource docSource, String strPassword, String strFileName, boolean deleteInput,
			jiDocumentListener dl) throws Exception
	{
		if (strFileName != null)
		{
			docSource.setLabel(strFileName);
		}
		openLocalWithMimetype(docSource, null, docSource.getMimeType(), 0, dl);
		if (deleteInput)
		{
			final String original = docSource.getOriginalSource();
			if (original != null)
			{
				// deleteOnExit removes the file only when the JVM exits.
				new File(original).deleteOnExit();
			}
		}
	}

	/** Opens a document made of the given pages, each from its own source. */
	@Override
	public void open(jiDocument.PageLocator[] urls) throws Exception
	{
		openPages(urls, 0);
	}

	// ------------------------------------------------------------------ rendering

	/** The checksum of the rendered page. The display buffer limit does not change the render. */
	@Override
	public long getRenderedImageChecksum(double maxDisplayBuffer)
	{
		return getRenderedImageChecksum();
	}

	/**
	 * Renders the area of the current page (at the current zoom) and writes it as a PNG to the
	 * stream the getter gives for that type.
	 */
	@Override
	public void saveAreaToImage(ImageOutputStreamGetter imageStreamGetter, Rectangle saveRect, Color background) throws Exception
	{
		Image page = getRenderedImage(false);
		if (page == null)
		{
			throw new IOException("No image rendered for page " + getPage());
		}
		int pw = page.getWidth(null);
		int ph = page.getHeight(null);
		Rectangle area = saveRect == null ? new Rectangle(0, 0, pw, ph) : saveRect;
		// At least 1x1 so an empty area still yields an image; without a background it is
		// transparent ARGB, with one it is opaque RGB.
		BufferedImage tile = new BufferedImage(Math.max(1, area.width), Math.max(1, area.height),
				background == null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics g = tile.getGraphics();
		try
		{
			if (background != null)
			{
				g.setColor(background);
				g.fillRect(0, 0, tile.getWidth(), tile.getHeight());
			}
			// The negative offset moves the area to the origin: for area (100,50,200,200) the page
			// is drawn at (-100,-50). Parts outside the page keep the background.
			g.drawImage(page, -area.x, -area.y, null);
		}
		finally
		{
			g.dispose();
		}
		// The encoder may write the output itself, and in that case nothing more is written.
		if (PngEncoderUtil.getEncoderColorModel(imageStreamGetter, null, tile, Integer.MAX_VALUE) == PngEncoderUtil.OUTPUT_ALREADY_WRITTEN)
		{
			return;
		}
		OutputStream out = imageStreamGetter.get(ImageOutputStreamGetter.Type.PNG);
		if (out == null)
		{
			throw new IOException("No output for the image");
		}
		// ImageIO.write returns false when no PNG writer is found, which would otherwise leave the
		// stream empty.
		if (!ImageIO.write(tile, "png", out))
		{
			throw new IOException("No PNG writer");
		}
		out.flush();
	}

	/** Prints through the supplied print job, as the document handler does: all pages or the selected ones. */
	@Override
	public void printUsingSuppliedPrinter(boolean usePrintDialog, boolean[] deselectedPages, boolean printImages, jiPrintThread12 pageRange)
	{
		getDocHandler().printUsingSuppliedPrinter(usePrintDialog, deselectedPages, printImages, pageRange);
	}

	// ------------------------------------------------------------------ burning

	/** The image format of the file name's extension, PNG when it has none known. */
	private static String formatOf(String fileName, int imageType)
	{
		String ext = "";
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (dot >= 0)
		{
			ext = fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
		}
		// Both jpg and jpeg map to "jpeg"; any other extension must match a registered writer
		// name, ignoring case, or PNG is used.
		if (ext.equals("jpg") || ext.equals("jpeg"))
		{
			return "jpeg";
		}
		for (String f : ImageIO.getWriterFormatNames())
		{
			if (f.equalsIgnoreCase(ext))
			{
				return f;
			}
		}
		return "png";
	}

	private static BufferedImage toBuffered(Image img, int maxWidth, int maxHeight, boolean opaque)
	{
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		double scale = 1.0;
		// Scales only downward and keeps the aspect ratio; a limit of 0 or less means no limit.
		// 2000x1000 with 1000x1000 limits gives 0.5, so 1000x500.
		if (maxWidth > 0 && w > maxWidth)
		{
			scale = Math.min(scale, (double) maxWidth / w);
		}
		if (maxHeight > 0 && h > maxHeight)
		{
			scale = Math.min(scale, (double) maxHeight / h);
		}
		int tw = Math.max(1, (int) Math.round(w * scale));
		int th = Math.max(1, (int) Math.round(h * scale));
		BufferedImage out = new BufferedImage(tw, th, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics g = out.getGraphics();
		try
		{
			if (opaque)
			{
				// White is filled first because opaque formats have no alpha channel; transparent
				// pixels would otherwise come out black.
				g.setColor(Color.white);
				g.fillRect(0, 0, tw, th);
			}
			g.drawImage(img, 0, 0, tw, th, null);
		}
		finally
		{
			g.dispose();
		}
		return out;
	}

	/**
	 * Opens the file, renders the page with its annotations burnt in and saves it.
	 * @param properties the annotations ("annotations": their text) and other settings
	 * @param fullyClose close the document afterwards
	 * @return null on success
	 */
	public String burn(int nPage, File fInFile, jiClientBurnerListener burnProgressListener, String strOutFile, int maxWidth,
			int maxHeight, int nImageType, Properties properties, long threadID, String strUser, boolean flatten,
			boolean strict, boolean forPrinting, boolean fullyClose) throws jiImageSaveFailedException, jiInputRequiredException
	{
		try
		{
			progress(burnProgressListener, fInFile.getName(), 0);
			if (strUser != null)
			{
				setUserId(strUser);
			}
			if (properties != null && properties.getProperty("annotations") != null)
			{
				setAnnotationsSource(properties.getProperty("annotations"));
			}
			openLocal(new FileLocalDocumentSource(fInFile), null, fInFile.getName(), false, null);
			if (!isDocOpened())
			{
				// An open failure is returned as text, not thrown.
				return getOpenError();
			}
			// Page numbers below 1 render page 1.
			setPage(Math.max(1, nPage));
			progress(burnProgressListener, fInFile.getName(), 50);
			Image img = getRenderedImage(false);
			if (img == null)
			{
				throw new jiImageSaveFailedException("No image rendered for " + fInFile);
			}
			String format = formatOf(strOutFile, nImageType);
			BufferedImage out = toBuffered(img, maxWidth, maxHeight, format.equals("jpeg") || format.equals("bmp"));
			if (!ImageIO.write(out, format, new File(strOutFile)))
			{
				throw new jiImageSaveFailedException("No writer for " + format);
			}
			progress(burnProgressListener, strOutFile, 100);
			return null;
		}
		catch (jiImageSaveFailedException | jiInputRequiredException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			jiLogManager.handleException(getParentId(), e);
			// Other exceptions are logged and rethrown with their message, or with toString() when
			// the message is null.
			throw new jiImageSaveFailedException(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		finally
		{
			if (fullyClose)
			{
				// Runs on every path, including the open-error return.
				closeAlwaysNoQueue();
			}
		}
	}

	private void progress(jiClientBurnerListener l, String status, int percent)
	{
		if (l != null)
		{
			l.burnUpdate(new jiClientBurnerEvent(this, status, percent));
		}
	}

	/**
	 * Renders every page of the documents with the annotations burnt in and saves them: one file
	 * per page, numbered when there are several ("result_2.png").
	 * @return null on success, otherwise the error
	 */
	@Override
	public String burnAnnotationsFromIni(LocalDocumentSource[] docSource, String resultPath, int resultType, boolean needWatermark,
			String watermarkPath, int jpegQuality, Properties props, boolean singlePage, jiClientBurnerListener burnListener,
			String strClientParameter) throws Exception
	{
		if (docSource == null || docSource.length == 0)
		{
			return "No document";
		}
		String format = formatOf(resultPath, resultType);
		Image watermark = null;
		if (needWatermark && watermarkPath != null && new File(watermarkPath).isFile())
		{
			watermark = ImageIO.read(new File(watermarkPath));
		}
		int written = 0;
		for (LocalDocumentSource lds : docSource)
		{
			if (props != null && props.getProperty("annotations") != null)
			{
				// The annotation source is set again for each document before it is opened.
				setAnnotationsSource(props.getProperty("annotations"));
			}
			openLocal(lds, null, null, false, null);
			if (!isDocOpened())
			{
				return getOpenError();
			}
			// At least one page is written, even when the page count is 0.
			int pages = singlePage ? 1 : Math.max(1, getNumPages(true));
			for (int p = 1; p <= pages; p++)
			{
				setPage(p);
				Image img = getRenderedImage(false);
				if (img == null)
				{
					return "No image rendered for page " + p;
				}
				BufferedImage out = toBuffered(img, 0, 0, format.equals("jpeg") || format.equals("bmp"));
				if (watermark != null)
				{
					Graphics g = out.getGraphics();
					g.drawImage(watermark, (out.getWidth() - watermark.getWidth(null)) / 2, (out.getHeight() - watermark.getHeight(null)) / 2, null);
					g.dispose();
				}
				// Numbering continues across documents: "out/result.png", then "out/result_2.png",
				// "out/result_3.png".
				String target = written == 0 ? resultPath : numbered(resultPath, written + 1);
				if (!ImageIO.write(out, format, new File(target)))
				{
					return "No writer for " + format;
				}
				written++;
				// Percent for each document uses integer division; 3 pages report 33, 66 and 100.
				progress(burnListener, target, 100 * p / pages);
			}
			closeAlwaysNoQueue();
		}
		return null;
	}

	private static String numbered(String path, int n)
	{
		int dot = path.lastIndexOf('.');
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		// The dot must come after the last separator, so "dir.v2/result" becomes
		// "dir.v2/result_2".
		if (dot > slash)
		{
			return path.substring(0, dot) + "_" + n + path.substring(dot);
		}
		return path + "_" + n;
	}
}
