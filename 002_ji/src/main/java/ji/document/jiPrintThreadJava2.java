/*
 * Runs a print request. It picks a print job name from the page selection and initializes a
 * jiPrintThread12 with the document's zones and options. It then either runs that object inline or
 * starts it on its own thread. When a server printer is passed in, that object is reused and run
 * on the calling thread; otherwise a new one is created and started only if its dialog was
 * accepted. When run finishes, document.printThreadJ2 is cleared whatever the outcome.
 */
package ji.document;

import ji.awt.jiThreadFactory;
import ji.image.jiImageHandler;
import ji.image.jiPrintThread12;

import valritor.logging.jiLogManager;

public class jiPrintThreadJava2 implements Runnable
{
    // binding variables
    private final jiDocHandler document;
    private final boolean allPages;
    private final int numSelected;
    private final boolean[] selectedPages;
    private final boolean printVisibleOnly;
    private final boolean printTransformed;
    private final int numCopies;
	private final jiImageHandler printZone;

    // objects
    private final jiPrintThread12 serverPrinter;
    private final jiPrintThread12 printThread12;

    public jiPrintThreadJava2(jiDocHandler aDoc, jiImageHandler aZone,
                                          boolean allPages, boolean legacy,
                                          int numSelected, boolean[] selectedPages,
                                          boolean printVisibleOnly, boolean printTransformed, 
										  int numCopies, jiPrintThread12 serverPrinter)

    {
        this.printZone = aZone;
		this.document = aDoc;
        this.allPages = allPages;
        this.numSelected = numSelected;
        this.selectedPages = selectedPages;
        this.printVisibleOnly = printVisibleOnly;
        this.printTransformed = printTransformed;
        this.numCopies = numCopies;
        this.serverPrinter = serverPrinter;

        // Reusing the given printer here is what lets run later tell the two cases apart by
        // identity.
        if (serverPrinter == null)
        {
            printThread12 = new jiPrintThread12();
        }
        else
        {
            printThread12 = serverPrinter;
        }

    }

    public void run()
    {
        try
        {
			String printJobName = null;
			// The page count passed for the job name is the total from getNumPages(true) when all
			// pages of a multi-page document print. It is numSelected when more than one page is
			// selected. Otherwise it is 0, for example for one selected page or for all pages of a
			// single-page document.
			if (allPages && document.isMultiPage())
			{
				printJobName = document.getPrintJobName(document.getNumPages(true));				
			}
			else
			{
				if (numSelected > 1)
				{
					printJobName = document.getPrintJobName(numSelected);
				}			
				else
				{
					printJobName = document.getPrintJobName(0);
				}
			}

			printThread12.initialize(printZone,
                                     document.separatorZone,
                                     document.separatorPages,
                                     (jiImageHandler) document.fullPage,
                                     document,
                                     allPages, false,
                                     numSelected, selectedPages,
                                     printVisibleOnly, printTransformed,
                                     document.parent, document, document.parentId,
                                     document.parent.getInt(jiDocumentConfig.FILENET_SYSTEM),
                                     printJobName);


			// A server printer runs synchronously on this thread, with no accept check, no
			// separator setup and no print thread recorded.
			if (printThread12 == serverPrinter)
			{
				printThread12.run();
			}
			else
			{
				// only start this thread if the user selected a print option
				if (printThread12.isAccepted())
				{
					// The separator zone is initialised before the print thread starts, so the
					// thread finds it ready.
					if (document.separatorZone != null)
					{
						document.initialiseSeparatorZone(document);
					}

					document.printThread = jiThreadFactory.createAndStart(document.parentId, printThread12);
				}
				else
				{
					// The user cancelled the print dialog.
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT))
					{
						jiLogManager.logText(document.parentId, "User cancelled native print dialog (Java 2)");
					}
					// Reports the print as ended with code 1, and no thread is started.
					document.printEnded(1, false);
				}
			}
		}
        catch (Exception e)
        {
            // Exceptions are only printed to standard error; the finally block still clears
            // printThreadJ2.
            e.printStackTrace();
        }
        finally
        {
            document.printThreadJ2 = null;
        }
    } // end of run()
} // end of print thread class.
