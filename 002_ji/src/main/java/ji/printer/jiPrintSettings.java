/*
 * Builds a set of print options from the parameters of an HTTP request, one field per parameter,
 * and falls back to a default whenever a parameter is absent or fails to parse. The constructor
 * calls the static parse helpers in turn, and the "pages" parameter either selects all pages or
 * becomes a boolean array in which index i marks page i+1. After construction, only the page
 * selection can change, through setPagesOverride, which takes precedence over the parsed pages in
 * getPagesToPrint and isPrintAllPages.
 */
package ji.printer;

import java.awt.print.PageFormat;

import javax.servlet.http.HttpServletRequest;

import ji.res.PrintSettings;
import ji.res.jiPaper;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 *
 *  @see PrintSettings - same print settings as used in printing functionality
 */
public class jiPrintSettings implements PrintSettings
{
    private final float marginTop;
    private final float marginBottom;
    private final float marginLeft;
    private final float marginRight;
    /**
     * Index i is true when page i+1 was requested, and the length equals the highest valid
     * requested page. It is empty both when all pages are requested and when none are.
     */
    private final boolean[] pages;
    /**
     * Stays null until setPagesOverride is called; while it is non-null, it replaces the parsed
     * selection.
     */
    private boolean[] pagesOverride = null;
    private final boolean allPages;
    private final jiPaper paper;
    private final int numCopies;
    private final boolean printOriginalSize;
    private final int orientation;
    private final String printerName;
    private final boolean printToFile;
    
    private static final boolean DEFAULT_PRINT_ORIGINAL_SIZE = true;
    private static final boolean DEFAULT_PRINT_TO_FILE = false;
    /**
     * Upper bound on accepted page numbers, which also caps the size of the array that parsePages
     * allocates.
     */
    private static final int MAX_PAGE = 1000000;

    public jiPrintSettings(HttpServletRequest request)
    {
        printToFile = parseBoolean(request, "printToFile", DEFAULT_PRINT_TO_FILE); 
        
        marginTop = parseFloat(request, "marginTop", DEFAULT_MARGIN);
        marginBottom = parseFloat(request, "marginBottom", DEFAULT_MARGIN);
        marginLeft = parseFloat(request, "marginLeft", DEFAULT_MARGIN);
        marginRight = parseFloat(request, "marginRight", DEFAULT_MARGIN);
        paper = parsePaper(request, "paperSizeName", jiPaper.A4);
        numCopies = parseInteger(request, "copies", 1);
        printOriginalSize = parseBoolean(request, "printOriginalSize", DEFAULT_PRINT_ORIGINAL_SIZE);
        orientation = parseInteger(request, "orientation", PageFormat.PORTRAIT);
        printerName= request.getParameter("printerName");
        
        // The parameter is lowercased by jiUtil.toLowerCase before the comparison, so "ALL" also
        // selects every page.
        allPages = "all".equals(jiUtil.toLowerCase(request.getParameter("pages")));

        // The all-pages case stores an empty array, so callers must check isPrintAllPages rather
        // than inspect the array.
        if(allPages)
        {
            // no pages required
            pages = new boolean[0];
        }
        else
        {
            pages = parsePages(request, "pages");
        }
    }

    /**
     * Boolean.parseBoolean gives false for any text other than "true" in any case, so an
     * unrecognised value yields false rather than the default.
     */
    private static boolean parseBoolean(HttpServletRequest request, String name, boolean defaultValue)
    {
        try
        {
            String value = request.getParameter(name);
            if(value == null)
            {
                return defaultValue;
            }
            return Boolean.parseBoolean(value);
        }
        catch(Throwable t)
        {
            return defaultValue;
        }
    }

    private boolean[] parsePages(HttpServletRequest request, String name)
    {
        try
        {
            String value = request.getParameter(name);
            if(value == null)
            {
                // no pages required
                return new boolean[0];
            }
            
            // Example: "3,1,x" gives pages [3,1,0] and max 3, which produces ret
            // [true,false,true]; "x" is skipped and page 2 stays unselected.
            String[] vals = value.split(",");
            
            int[] pages = new int[vals.length];
            int max = 0;
            for(int i = 0; i < vals.length; i++)
            {
                try
                {
                    int page = Integer.parseInt(vals[i]);
                    // Numbers above MAX_PAGE are left as 0 and do not raise max. Negative numbers
                    // pass this check but are dropped in the loop below.
                    if(page <= MAX_PAGE)
                    {
                        pages[i] = page;
                        max = Math.max(max, page);
                    }
                }
                catch(Throwable t)
                {
                }
            }
            
            // The length is max, so the highest page maps to the last index. If nothing valid was
            // parsed, max stays 0 and the array is empty.
            boolean[] ret = new boolean[max];
            for(int i : pages)
            {
                // skip entries that could not be parsed or are not valid page numbers
                if(i > 0)
                {
                    ret[i-1] = true;
                }
            }
            
            return ret;
        }
        catch(Throwable t)
        {
            // The exception is logged with an empty message, and the selection is treated as no
            // pages.
            jiLogManager.handleException("", t);
            
            // return no pages selected
            return new boolean[0];
        }
    }
    
    private static float parseFloat(HttpServletRequest request, String name, float defaultValue)
    {
        try
        {
            String value = request.getParameter(name);
            if(value == null)
            {
                return defaultValue;
            }
            return Float.parseFloat(value);
        }
        catch(Throwable t)
        {
            return defaultValue;
        }
    }

    /**
     * No range check is made, so copies and orientation keep any integer that parses; only missing
     * or non-numeric text gives the default.
     */
    private static int parseInteger(HttpServletRequest request, String name, int defaultValue)
    {
        try
        {
            String value = request.getParameter(name);
            if(value == null)
            {
                return defaultValue;
            }
            return Integer.parseInt(value);
        }
        catch(Throwable t)
        {
            return defaultValue;
        }
    }

    /**
     * A name that jiPaper.getPaper does not recognise (returns null for) falls back to the passed
     * default, A4 in the constructor.
     */
    private static jiPaper parsePaper(HttpServletRequest request, String name, jiPaper defaultValue)
    {
        try
        {
            String value = request.getParameter(name);
            if(value == null)
            {
                return defaultValue;
            }
            jiPaper paper = jiPaper.getPaper(value);
            if(paper != null)
            {
                return paper;
            }
            
            return defaultValue;
        }
        catch(Throwable t)
        {
            return defaultValue;
        }
    }
    
    public boolean isThumbnail()
    {
        return false;
    }

    /**
     * Passing null restores the selection parsed from the request.
     */
    public void setPagesOverride(boolean[] pages)
    {
        this.pagesOverride = pages;
    }
    
    public boolean[] getPagesToPrint()
    {
        if(pagesOverride != null)
        {
            return pagesOverride;
        }
        
        return pages;
    }

    /**
     * Any override forces false, even when "all" was requested.
     */
    public boolean isPrintAllPages()
    {
        if(pagesOverride != null)
        {
            return false;
        }
        
        return allPages;
    }

    public boolean getPrintVisibleArea()
    {
        return false;
    }

    public float getMarginTop()
    {
        return marginTop;
    }

    public float getMarginRight()
    {
        return marginRight;
    }

    public float getMarginBottom()
    {
        return marginBottom;
    }

    public float getMarginLeft()
    {
        return marginLeft;
    }

    public boolean getPrintOriginalSize()
    {
        return printOriginalSize;
    }

    /**
     * Reads only the parsed selection and ignores pagesOverride. It returns 1 for all pages and -1
     * when no page is selected; for example, [false,true] gives 2.
     */
    public int getFirstPage()
    {
        if(allPages)
        {
            return 1;
        }
        
        for(int i = 0; i < pages.length; i++)
        {
            if(pages[i])
            {
                return i + 1;
            }
        }

        return -1;
    }

    public jiPaper getPaper()
    {
        return paper;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public int getNumCopies()
    {
        return numCopies;
    }

    /**
     * The name "pdf" is reported as null, and any other value, including a missing parameter's
     * null, is returned unchanged.
     */
    public String getPrinterName()
    {
        if("pdf".equals(printerName))
        {
            return null;
        }
        
        return printerName;
    }

    public boolean isPrintToFile()
    {
        return printToFile;
    }
}
