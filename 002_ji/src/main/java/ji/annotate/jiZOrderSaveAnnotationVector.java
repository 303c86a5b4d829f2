/*
 * A keyed vector whose sorter orders its numeric string keys for saving annotations in z-order.
 * jiZOrderSorter.push inserts each key into sortedList at the first position where it belongs. In
 * JavaScript test API mode, keys below -1 are grouped first and ordered by the page number of
 * their item, found through getNonSorted in the enclosing vector. getCopy creates a vector with
 * the same settings whose arrays share the element objects.
 */
package ji.annotate;

import ji.awt.jiVector;
import ji.awt.jiVectorImpl;
import ji.util.jiSort;

@Deprecated
public class jiZOrderSaveAnnotationVector  extends jiVectorImpl
{
    /**
     * -1 means no limit. Keys at or above this value, and the key -1, are kept out of the
     * descending comparison in push.
     */
    private int removeStartIndex = -1;
    private boolean javascriptTestAPI;

    public jiZOrderSaveAnnotationVector(String classId, int removeStartIndex, boolean javascriptTestAPI)
    {
        super(classId);

        this.removeStartIndex = removeStartIndex;
        this.javascriptTestAPI = javascriptTestAPI;
    }

    public jiSort getSorter()
    {
        return new jiZOrderSorter(size(), removeStartIndex, javascriptTestAPI);
    }

    /**
     * The new arrays have the same capacity, but only the first elementCount slots are filled;
     * elements and keys are shared, not duplicated.
     */
    public jiVector getCopy()
    {
        jiZOrderSaveAnnotationVector copied_vector = new jiZOrderSaveAnnotationVector(this.classId, removeStartIndex, javascriptTestAPI);
        copied_vector.elementData = new Object [this.elementData.length];
        copied_vector.keyData = new String[this.keyData.length];
        copied_vector.capacityIncrement = this.capacityIncrement;
        copied_vector.elementCount = this.elementCount;

        for(int i = 0; i < this.elementCount; i++)
        {
            copied_vector.elementData[i] = this.elementData[i];
            copied_vector.keyData[i] = this.keyData[i];
        }

        return copied_vector;
    }

     /**
      * Linear search by key over the current order; returns null when the key is absent.
      */
     private Object getNonSorted(Object searchedKey)
    {
        int nonSortedIndex = -1;
        int size = size();

        for(int i = 0; i < size; i++)
        {
            if(keyAt(i).equals(searchedKey))
            {
                nonSortedIndex = i;
                break;
            }
        }

        Object element = null;

        if(nonSortedIndex != -1)
            element = elementAt(nonSortedIndex);

        return element;
    }



    private class jiZOrderSorter extends jiSort
    {
        private int removeStartIndex = -1;
        private boolean javascriptTestAPI;
        public jiZOrderSorter(int size, int removeStartIndex, boolean javascriptTestAPI)
        {
             super(size);
             this.removeStartIndex = removeStartIndex;
             this.javascriptTestAPI = javascriptTestAPI;
        }

        /**
         * Keys must parse as long values, or a NumberFormatException is thrown.
         */
        public void push(String key)
        {
            int greatestIndex = 0;

            long keyLong = Long.parseLong(key);
            long trialKeyLong;
            String trialKey;

            for(greatestIndex = 0; greatestIndex < sortedList.size(); greatestIndex++)
            {
                trialKey = sortedList.get(greatestIndex);
                trialKeyLong = Long.parseLong(trialKey);

                boolean is_greater_than_all = false;

                // A key below -1 goes in front of the first key >= -1. Among such keys, it goes
                // before the first item on a later page. When the trial item's page is unknown,
                // the plain ascending test at the end decides.
                if((keyLong < -1) && javascriptTestAPI)
                {
                    if(trialKeyLong >= -1)
                    {
                        break;
                    }

                    // both keys are JS-API keys: order them by page number
                    ji.annotate.api.jiAnnotationItem item = (ji.annotate.api.jiAnnotationItem) jiZOrderSaveAnnotationVector.this.getNonSorted(key);
                    ji.annotate.api.jiAnnotationItem trialItem = (ji.annotate.api.jiAnnotationItem) jiZOrderSaveAnnotationVector.this.getNonSorted(trialKey);
                    int page = item != null ? item.getPageNumber(-1) : -1;
                    int trialPage = trialItem != null ? trialItem.getPageNumber(-1) : -1;

                    if(trialPage != -1)
                    {
                        if(page < trialPage)
                        {
                            break;
                        }
                        is_greater_than_all = true;
                    }
                }
                else if(trialKeyLong != -1 && (removeStartIndex == -1 || trialKeyLong < removeStartIndex))
                {
                    if(keyLong != -1 && (removeStartIndex == -1 || keyLong < removeStartIndex))
                    {
                        if(keyLong > trialKeyLong)
                        {
                            break;
                        }
                        else
                        {
                            //Safety: we don't want to displace (i.e. re-order)
                            //normal z-ordering between zeroed items.
                            is_greater_than_all = true;
                        }
                    }
                }

                // Fallback for other cases: ascending order, so the key goes before the first
                // larger key. If no break happens, greatestIndex ends at the list size and the key
                // is appended.
                if(!is_greater_than_all)
                    if(keyLong < trialKeyLong)
                    {
                        break;
                    }
            }
            //add the key at index
            sortedList.insertElementAt(key, greatestIndex);
        }

    }

}
