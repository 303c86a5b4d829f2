package ji.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 *<b>jiLabelledDataMap</b> is a map that stores jiLabelledData objects
 * under a string key value. 
 * 
 * @see jiLabelledData
 */

public class jiLabelledDataMap extends jiListMap
{
    /**
     * Removes the data stored under the given label.
     * @param label the string to use to access the data
     * @return the jiLabelledData that was stored under the label, or null
     */
    public jiLabelledData removeData(String label) {
        // The lookup happens before removal, so the first stored item is returned. Every other
        // value under the label is dropped as well.
        jiLabelledData res = getData(label);
        remove(label);
        return res;
    }
    
    /**
     * Checks whether the given label has data associated with it whose value is the
     * string "true."
     * @param label the name of the given label
     * @return true if the string "true" is found with the given label
     */
    public boolean isTrue(String label)
    {
        boolean boolToReturn = false;
        
        jiLabelledData ld = getData(label);
        if (ld != null)
        {
            boolToReturn = ld.getBool();
        }
        return boolToReturn;
    }
    
    /**
     * Gets the value of the labelled data for the given label as an int. If no
     * such label exists, -1 will be returned.
     * @param label the name of the labelled data to get as an int
     * @return the value represented as the integer (ordinal) of the given labelled data
     */
    public int getInt(String label)
    {
        int intToReturn = -1;
        jiLabelledData ld = getData(label);
        if (ld != null)
        {
            intToReturn = ld.getInt();
        }
        return intToReturn;
    }
    
    /**
     * Only the first value under each key is returned, and only when it is a jiLabelledData. Order
     * follows the hash-based key set.
     */
    public List getLabelledData()
    {
        List list = new ArrayList();
        jiLabelledData ld = null;
        for (String name : (Set<String>) keySet())
        {
            ld = getData(name);
            if (ld != null)
            {
                list.add(ld);
            }
        }
        return list;
    }
    
    /**
     * Gets the first element of the values mapped to the given key if it is a
     * jiLabelledData object; otherwise returns null
     * @param key the key under which the object is stored
     * @return the jiLabelledData object, if it is the first element; otherwise null
     */
    public jiLabelledData getData(String key)
    {
        jiLabelledData ld = null;
        if (containsKey(key))
        {
            // get() from jiListMap returns just the first element of the key's list, so later
            // entries under the same key are never seen here.
            Object o = get(key);
            if (o instanceof jiLabelledData)
                ld = (jiLabelledData)o;
        }
        return ld;
    }
    
    public String getSummary(String start)
    {
        StringBuffer sb = new StringBuffer(start);
         jiLabelledData ld = null;
        for (String name : (Set<String>) keySet())
        {
            ld = getData(name);
            if (ld != null)
            {
                sb.append("\n\t").append(ld.getSummary());
            }
        }
        return sb.toString();
    }
    
}
