package ji.util;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class jiIntegerRangeParser
{
    public jiIntegerRangeParser()
    {
    }
    
    //parses a String like "1, 4-6, 12-15, 42-45" into a Set of Integers, {1, 4, 5, 6,
    //12, 13, 14, 15, 42, 43, 44, 45}
    public static Set<Integer> evaluateForPageNumbers(String pageRanges)
    {
        // A null input gives null rather than an empty set, so callers must tell null apart from
        // "no pages".
        if (pageRanges == null)
            return null;
    
        Set<Integer> pageNumbers = null;
        try
        {
            //to parse the pageRanges string into a set of included pages, i
            //treate the string as a list of page ranges separated by comma's
            //or spaces (e.g. "1-20, 22, 24-54")
            StringTokenizer rangeTokens = new StringTokenizer(pageRanges, ", ");
            
            StringTokenizer rangeLimits = null;
            int lowLimit = -1;
            int highLimit = -1;
            
            pageNumbers = new HashSet<Integer>();
            while (rangeTokens.hasMoreTokens())
            {
                // A token like "4-6" splits into two limits. A token with three or more parts,
                // such as "1-2-3", adds nothing and is passed over without an error.
                rangeLimits = new StringTokenizer(rangeTokens.nextToken(), "- ");
                
                //handle range of 1
                if (rangeLimits.countTokens() == 1)
                {
                    pageNumbers.add(new Integer( rangeLimits.nextToken() ) );
                }
                else if (rangeLimits.countTokens() == 2)
                {
                    //store our low and hight limits
                    lowLimit = Integer.parseInt(rangeLimits.nextToken());
                    highLimit = Integer.parseInt(rangeLimits.nextToken());
                    
                    //a range likes "10-2" is nonsensical, so return null
                    if (lowLimit > highLimit)
                        return null;
                    
                    // The do-while runs at least once, so "7-7" adds the single page 7. The
                    // earlier check guarantees lowLimit <= highLimit on entry.
                    do
                    {
                        //adda the page number to our set
                        pageNumbers.add(new Integer( lowLimit++ ) );
                    } while (lowLimit <= highLimit);
                }
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            // Any number that fails to parse throws away pages parsed so far, and the caller gets
            // null.
            pageNumbers = null;
        }

        return pageNumbers;        
    }
}
