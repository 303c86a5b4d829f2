/*
 * Reads the print options of a sticky-note summary request from HTTP parameters once, in the
 * constructor, and keeps them final: a page selection from "pages" and an annotation flag from
 * "sa". It also makes the request's delegate an AnnotConversionRequestDelegate, created on first
 * use.
 */
package ji.server.annotation.conversion.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.streamer.servlet.StandaloneAlternativeAnnotationWorkerRequest;
import ji.streamer.servlet.WorkerRequestDelegate;
import ji.streamer.servlet.jiDocumentHandlingServlet;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

public class StandaloneAnnotConversionWorkerRequest extends StandaloneAlternativeAnnotationWorkerRequest {
  private final boolean showAnnotations;
  private final boolean allPages;
  private final int[] pages;
  
  public static final String ALL_PAGES = "all";
  public static final String PAGES_TO_PRINT = "pages";
  
  public StandaloneAnnotConversionWorkerRequest(jiDocumentHandlingServlet rServlet, HttpServletRequest req, HttpServletResponse resp, jiLogger parentLogger) throws Exception {
    super(req, resp, parentLogger,rServlet);

    // The value "all", compared after jiUtil.toLowerCase, selects every page and leaves the list
    // empty; any other value is parsed as a list; with no parameter neither all pages nor any page
    // is chosen, so no page matches later.
    String allPages = req.getParameter(PAGES_TO_PRINT);
    if (allPages != null) {
		this.allPages = ALL_PAGES.equals(jiUtil.toLowerCase(allPages));
		if (!this.allPages) {
	      this.pages = parsePages(allPages);
		} else {
		  this.pages = new int[0];
		}
	} else {
	  this.allPages = false;
	  this.pages = new int[0];
	}
    
    String showAnnots = req.getParameter("sa");
    if(showAnnots != null) {
    	// Only "1" sets the flag; a non-numeric value throws NumberFormatException out of the
    	// constructor.
    	this.showAnnotations = Integer.parseInt(showAnnots) == 1;
    } else {
    	this.showAnnotations = false;
    }
  }
  // This just assigns the delegate when you really need it
  @Override
  protected WorkerRequestDelegate getDelegate() {
      if (delegate == null) {
          delegate = new AnnotConversionRequestDelegate(this, logger);
      }
      return (AnnotConversionRequestDelegate) delegate;
  }
  private int[] parsePages(String allPages) {
	try {
	  String[] splittedPages = allPages.split(",");//Expected format of parsed pages : 2,3,6
	  int[] pages=new int[splittedPages.length];
	  for(int i=0;i<splittedPages.length;i++)
	  {
		  try
		  {
			 // An entry that does not parse is logged and left as 0, so "2,x,6" gives [2, 0, 6].
			 pages[i]=Integer.parseInt(splittedPages[i]);
		  }
		  catch(Throwable th)
		  {
			  jiLogManager.handleException("", th);
		  }
	  }
	  return pages;			// return array of requested page numbers
	} catch (Throwable th) {
	  jiLogManager.handleException("", th);
	}
	return new int[0];	  
  }
  
  public boolean isShowAnnotations() {
	return showAnnotations;
  }
  public boolean isAllPages() {
	  return allPages;
  }
  public int[] getPages() {
	  return pages;
  }
}
