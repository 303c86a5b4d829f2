package ji.printer;

import java.util.Map;

import ji.document.jiDocumentConfig;
import ji.image.jiImageHandler;

import valritor.util.jiBaseUtil;
import valritor.util.jiStringReplacer;

/**
 * Class that performs header and footer generation
 */
public class HeaderFooterWorker
{
	/**
	 * Both flags are read once from the config, so later config changes have no effect on this
	 * worker.
	 */
	private final boolean printHeader;
	private final boolean printFooter;
	private int originalPageCount;
	private float lineSpacing;
	private final Map<String, String> pageLabels;
	private final jiDocumentConfig config;

	public HeaderFooterWorker(jiDocumentConfig config, Map<String, String> pageLabels, int originalPageCount, float lineSpacing)
	{
		this.printHeader = config.isSet(jiDocumentConfig.ALLOW_PRINT_HEADER);
		this.printFooter = config.isSet(jiDocumentConfig.PRINT_LABELS);
		this.originalPageCount = originalPageCount;
		this.lineSpacing = lineSpacing;
		this.pageLabels = pageLabels;
		this.config = config;
	}

	public void setOriginalPageCount(int count)
	{
		this.originalPageCount = count;
	}

	/**
	 * Get whether the header should be printed
	 * 
	 * @return true if print header, false otherwise
	 */
	public boolean isPrintHeader()
	{
		return this.printHeader;
	}

	/**
	 * Get whether the footer should be printed
	 * 
	 * @return true if print footer, false otherwise
	 */
	public boolean isPrintFooter()
	{
		return this.printFooter;
	}

	/**
	 * Get the text that should be printed as the header
	 * 
	 * @param mappedPageNum
	 *            the page number in the printed document
	 * @param pageResolver
	 *            resolves a rendered page into the original page it was merged from
	 * 
	 * @return the text to print in the header
	 */
	public String getHeaderText(int mappedPageNum, PrintPageNumberResolver pageResolver)
	{
		if(isPrintHeader())
		{
			// Header text comes from a configured macro; an empty value or any failure in
			// resolving the page or expanding the macro yields null, meaning no header.
			String printHeaderStr = config.getStr(jiDocumentConfig.PRINT_HEADER);
			if(!jiBaseUtil.isEmpty(printHeaderStr))
			{
				try
				{
					// The macro is expanded with the source page number and count, not the printed
					// page position.
					int originalPageNum = pageResolver.getOriginalPageNumber(mappedPageNum);
					return jiImageHandler.expandPrintHeaderMacro(printHeaderStr, originalPageNum, originalPageCount, config.getParentId());
				}
				catch(Exception e)
				{
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Get the text that should be printed as the footer
	 * 
	 * @param pageNum
	 *            the page number of the printed image
	 * 
	 * @return the text to print in the footer
	 */
	public String getFooterText(int pageNum)
	{
		if(isPrintFooter() && (pageLabels != null && pageLabels.size() > 0))
		{
			// Labels are keyed as "pageLabel" plus the page number; a missing key passes null to
			// the replacer.
			String pageLabel = pageLabels.get("pageLabel" + pageNum);
			// The configured line-feed marker in the label is turned into real newlines for
			// multi-line footers.
			return jiStringReplacer.replace(pageLabel, config.getStr(jiDocumentConfig.PRINT_HEADER_LF), "\n");
		}

		return null;
	}

	/**
	 * Get the spacing that should be used between lines of text
	 * 
	 * @return the line spacing
	 */
	public float getTextLineSpacing()
	{
		return lineSpacing;
	}
}
