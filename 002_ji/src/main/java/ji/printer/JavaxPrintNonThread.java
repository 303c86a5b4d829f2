package ji.printer;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;

import ji.document.jiDocumentConfig;
import ji.image.jiPrintThread12;
import ji.res.jiPaper;

/**
 * Class that handles printing of the document using the javax.print library
 * without having to create traditional thread
 */
public class JavaxPrintNonThread  extends jiPrintThread12
{
	public static final DocFlavor PAGEABLE_DOCFLAVOR = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
	
	private final PrintService printService;
	private final jiPaper paper;
	private final float marginTop;
	private final float marginRight;
	private final float marginBottom;
	private final float marginLeft;
	private final int orientation;
	
	/**
	 * Constructor
	 * 
	 * @param printService
	 *            The javax.print.PrintService which will be used for printing
	 * @param paper
	 *            the paper being used for printing
	 * @param marginTop
	 *            the top margin in points (dots)
	 * @param marginRight
	 *            the right margin in points (dots)
	 * @param marginBottom
	 *            the bottom margin in points (dots)
	 * @param marginLeft
	 *            the left margin in points (dots)
	 * @param orientation
	 *            the page orientation
	 */
	protected JavaxPrintNonThread(PrintService printService, jiPaper paper, float marginTop, float marginRight, float marginBottom,
			float marginLeft, int orientation)
	{
		this.printService = printService;
		this.paper = paper;
		this.marginTop = marginTop;
		this.marginRight = marginRight;
		this.marginBottom = marginBottom;
		this.marginLeft = marginLeft;
		this.orientation = orientation;
	}

	public JavaxPrintNonThread(PrintService printService, jiPrintSettings printSettings)
	{
		this(printService, printSettings.getPaper(), printSettings.getMarginTop(), printSettings.getMarginRight(), printSettings
				.getMarginBottom(), printSettings.getMarginLeft(), printSettings.getOrientation());
	}

	
	/**
	 * Sets the auto rotate setting from the orientation while printing,
	 * then restores the previous setting.
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// The previous auto-rotate setting is saved so it can be restored after the job; if
		// super.run() throws, the restore is skipped.
		boolean orig12 = (jiDocumentConfig.isSet(parentId, jiDocumentConfig.AUTO_ROTATE_PRINTED_PAGES));
		// Auto-rotate is on only for this orientation constant.
		jiDocumentConfig.setBoolean(parentId, jiDocumentConfig.AUTO_ROTATE_PRINTED_PAGES, orientation == 44331);
		super.run();
		jiDocumentConfig.setBoolean(parentId, jiDocumentConfig.AUTO_ROTATE_PRINTED_PAGES, orig12);
	}
	
	@Override
	protected void print(Book printBook) throws PrinterException, PrintException
	{
		DocAttributeSet das = new HashDocAttributeSet();
		das.add(paper.getMediaSizeName());
		OrientationRequested or = null;
		// Orientations other than the three PageFormat values add no orientation attribute and
		// leave the printer default.
		if (orientation == PageFormat.PORTRAIT)
		{
			or = OrientationRequested.PORTRAIT;
		}
		else if (orientation == PageFormat.LANDSCAPE)
		{
			or = OrientationRequested.LANDSCAPE;
		}
		else if (orientation == PageFormat.REVERSE_LANDSCAPE)
		{
			or = OrientationRequested.REVERSE_LANDSCAPE;
		}
		if (or != null)
		{
			das.add(or);
		}
		das.add(PrintQuality.HIGH);

		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		// Media, orientation and quality are set on both the document and the request, so the
		// service receives them whichever set it reads.
		pras.add(paper.getMediaSizeName());
		if(or != null)
			pras.add(or);
		pras.add(PrintQuality.HIGH);

		Doc doc = new SimpleDoc(printBook, PAGEABLE_DOCFLAVOR, das);
		DocPrintJob pj = printService.createPrintJob();
		pj.print(doc, pras);
	}
	
	@Override
	protected PrinterJob get12PrinterJob(String filename)
	{
		PrinterJob pj;
		try
		{
			pj = PrinterJob.getPrinterJob();
			// The job is named after the file and bound to the chosen service, not the default
			// printer.
			if(pj != null)
			{	
				pj.setJobName(filename);
				pj.setPrintService(this.printService);
			}
			return pj;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A null job here tells the caller no printer job could be created.
			return null;
		}
	}

	@Override
	protected void setInitialPageFormat()
	{
		pf = new PageFormat();
		pf = pj12.defaultPage(pf);
		Paper p = pf.getPaper();
		if (orientation == PageFormat.PORTRAIT)
		{
			p.setImageableArea(marginLeft, marginTop, pf.getPaper().getWidth() - (marginRight + marginLeft), pf
					.getPaper().getHeight()
					- (marginTop + marginBottom));
		}
		else
		{
			// In landscape the paper stays portrait, so margins are swapped onto the other axes;
			// the left edge uses the bottom margin for LANDSCAPE and the top margin otherwise.
			p.setImageableArea((orientation == PageFormat.LANDSCAPE) ? marginBottom : marginTop, marginRight, pf.getPaper()
					.getWidth()
					- (marginTop + marginBottom), pf.getPaper().getHeight() - (marginRight + marginLeft));
		}

		pf.setPaper(p);

		// we can only validate the that the imageable area fits onto the page if
		// there are no margins
		if (this.marginTop == 0f && this.marginLeft == 0 && this.marginRight == 0 && this.marginBottom == 0)
		{
			// validatePage may change the imageable area, which would discard the custom margins
			// set above.
			pf = pj12.validatePage(pf);
		}
	}
}
