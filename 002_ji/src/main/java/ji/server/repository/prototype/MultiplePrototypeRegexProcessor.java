package ji.server.repository.prototype;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for returning indexes corresponding to
 * multiple matched regex's when given a string .
 */
public class MultiplePrototypeRegexProcessor 
{
    private final PrototypeEntry[] entries;

    public MultiplePrototypeRegexProcessor(PrototypeEntry[] entries) 
    {
        this.entries = entries;
    }

    /**
     * Retrieves all indexes of entries that matches the given String.
     */
    public Integer[] getMatchedIndex(String url) 
    {
        Integer[] matchedIndex = new Integer[] { };
        List<Integer> matchedIndexList = new ArrayList<Integer>();
        int i;
        for (i = 0; i < entries.length; i++) 
        {
            // A null pattern counts as a match, so a regex-less entry matches every URL.
            Pattern pattern = entries[i].getValue();
            if ( pattern == null || doesMatch(pattern, url) )
            {
              matchedIndexList.add(i);
            }
        }
        // Indexes come back in ascending order, which callers rely on to prefer earlier entries.
        return matchedIndexList.toArray(matchedIndex);
    }

    private boolean doesMatch(Pattern pattern, String url) 
    {
        Matcher matcher = pattern.matcher(url);
        // matches() requires the whole URL to fit the pattern, not just a substring.
        return matcher.matches();
    }
}
