/*
 * Adapts jiToolkitImpl as the jiBurnHelper used for burning pages to output files. It is
 * configured through StandaloneToolkitDefaults built from the cache and resource paths and
 * forwards burn with one extra true argument. It also prefixes its log lines and routes status
 * listeners to the document handler. In fullyClose it stops threads before releasing resources.
 */
package ji.toolkit;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

import ji.annotate.jiAnnotations;
import ji.conversation.control.jiInputRequiredException;
import ji.document.jiBurnHelper;
import ji.filter.output.jiImageSaveFailedException;
import ji.io.Entitlement;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.streamer.splitter.StandaloneToolkitDefaults;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class jiBurnerDocument extends jiToolkitImpl implements jiBurnHelper
{
	private static final long serialVersionUID = 1L;

	private String strLogPrefix = "";

	public jiBurnerDocument(Entitlement v1Handler, String strCachePath, String resPath, PrintWriter pwOut, String strLog)
	{
		super(strLog, createDefaults(strCachePath, v1Handler, resPath), v1Handler, false);
	}

	private static jiToolkitDefaults createDefaults(String strCachePath, Entitlement v1Handler, String resPath)
	{
		// The cache path and resource path come from the caller; the other values are the same for
		// every burner document.
		return new StandaloneToolkitDefaults(resPath, null, strCachePath, -1L, 120, true, jiTemporaryFileCreatorImpl.getNullConfig());
	}

	public String burn(int nPage, File fInFile, jiClientBurnerListener burnProgressListener, String strOutFile,
		int maxWidth, int maxHeight, int nImageType, Properties properties, long threadID, String strUser,
		boolean flatten, boolean strict, boolean forPrinting) throws jiImageSaveFailedException, jiInputRequiredException
	{
		return super.burn(nPage, fInFile, burnProgressListener, strOutFile, maxWidth, maxHeight, nImageType, properties, threadID, strUser,
			flatten, strict, forPrinting, true);
	}

	public final void setLogPrefix(String strLogPrefix)
	{
		this.strLogPrefix = strLogPrefix;
	}

	@Override
	protected void logText(String strInfo)
	{
		// With prefix "job1" the text "done" is logged as "job1: done"; before setLogPrefix the
		// prefix is empty, giving ": done".
		jiLogManager.logText(getParentId(), strLogPrefix + ": " + strInfo);
	}

	@Override
	public void setAnnotationsSource(String s)
	{
		super.setAnnotationsSource(s);
	}

	@Override
	public void addStatusListener(jiStatusListener listener)
	{
		getDocHandler().addjiStatusListener(listener);
	}

	@Override
	public final jiAnnotations parseAnnotationLines(String[] lines, int offset, jiStatusListener statusListener) throws Exception
	{
		return super.parseAnnotationLines(lines, offset, statusListener);
	}

	@Override
	public void removeStatusListener(jiStatusListener listener)
	{
		getDocHandler().removejiStatusListener(listener);
	}

	public void fullyClose()
	{
		// Cleanup threads
		closeAlwaysNoQueue();
		stop(true);
		appletStoppedFinally();

		// Cleanup everything else
		releaseResources();
	}

}
