/*
 * An abstract base for filters whose page count arrives later and which cannot draw pages
 * themselves, so fillDibInternal hands the image back unchanged. The class returns itself as its
 * own delayed page count provider and leaves the pagination model and error state to subclasses.
 * To show a paging failure, fillDibErrorPage asks getErrorHeader for a header on a temporary text
 * document holding the error message. It then points the caller's header at that document and lets
 * the detected text filter draw it.
 */
package ji.filter;

import ji.document.datasource.LocalDocumentSource;
import ji.filter.pagination.PaginationModel;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.res.jiMsg;
import ji.util.jiUtil;
import ji.util.jiUtil2;

import valritor.logging.jiLogManager;

public abstract class jiFilterDefaultDelayedPagecountProvider extends jiAbstractFilter implements DelayedPageCountProvider
{
	private int lastPageErrorMsg = 0; // the error msg id
	private boolean lastPageError = false;
	private int     errorPage = 0;

	@Override
	public String getFilterName()
	{
		return null;
	}

	@Override
	protected jiImageHeader loadImageHeaderInternal(jiFilterHeader pHeader) throws Exception
	{
		return null;
	}

	@Override
	public DelayedPageCountProvider getDelayedPageCountProvider()
	{
		return this;
	}

	/**
	 * Overwrites the filename and ras of pHeader, so after this call the caller's header refers to
	 * the error text document rather than the original one.
	 */
	protected jiDIBWrite fillDibErrorPage(jiDIBWrite pImage, jiFilterHeader pHeader) throws Exception
	{
		jiImageHeader errorHeader = getErrorHeader(pHeader);
		pHeader.filename = errorHeader.filename;
		pHeader.ras = jiFileFactory.get().createInstance(errorHeader.localFilename, false, false, 0, false, parentId);
		return errorHeader.fileFilter.fillDib(pImage, pHeader);
	}

	@Override
	public abstract PaginationModel getPaginationModel();

	@Override
	public jiDIBWrite fillDibInternal(jiDIBWrite pImage, jiFilterHeader pHeader) throws Exception
	{
		// Returns the image unchanged, without drawing.
		return pImage; // filter does not support fillDib() so just return
	}

	@Override
	public void close(jiImageHeader pInfo, jiFilterContext pContext)
	{
		// nothing to close
	}

	public int[] getPalette(jiFile f, jiImageHeader pInfo, String pEncoding) throws Exception
	{
		return null;
	}


	/**
 	 * Gets the header of a temporary text document holding the last page error message,
 	 * opened through the text filter.
 	 */
	protected jiImageHeader getErrorHeader(jiFilterHeader pHeader) throws Exception
	{
		Object in = null;
		Object out = null;

		// error to write to file
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
		{
			jiLogManager.logText(parentId, "Generating header for text filter to display error");
		}
		// The message text is looked up from the id given by the subclass's getLastPageErrorMsg.
		String content = jiMsg.strRes(getLastPageErrorMsg(), parentId);

		// write the error text to the file
		LocalDocumentSource errorFile = jiUtil2.getTextAsFile(parentId, jiUtil.wrapToLength("\n" + content + "\n  \n", 80));

		// now open it through the text filter
		jiImageHeader errText = jiFilterFactory.detectFilter("temp.txt", jiFileFactory.get().createInstance(errorFile, false, false, 0, false, parentId), "temp.txt", errorFile,
				pHeader.statusListener, pHeader.parent, "txt", "txt",	parentId, pHeader.thumbnail,pHeader.thumbnailWidth,	pHeader.thumbnailHeight, pHeader.pageNumber,	false, pHeader.viewMode,pHeader.viewSize, pHeader.printing,
				false, pHeader.useFileCaching, pHeader.customParameters, pHeader.isBackgroundImage, pHeader.isAnnotationImageStamp, true, null, null, null, null, null);
		// Set after detection so fillDibErrorPage can read the source and name back from the
		// returned header.
		errText.localFilename = errorFile;
		errText.filename = "temp.txt";

		return errText;
	}

	/**
	 * @see ji.filter.DelayedPageCountProvider#getLastPageErrorMsg()
	 */
	@Override
	public abstract int getLastPageErrorMsg();

	public abstract void setLastPageErrorMsg(int b);

	/**
	 * @see ji.filter.DelayedPageCountProvider#isLastPageError()
	 */
	@Override
	public abstract boolean isLastPageError();

	public abstract void setLastPageError(boolean b);

	/**
	 * @see ji.filter.DelayedPageCountProvider#getErrorPage()
	 */
	@Override
	public abstract int getErrorPage();

	public abstract void setErrorPage(int i);
}
