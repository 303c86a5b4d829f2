package ji.annotate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import ji.annotate.api.SimpleAnnotationFilter;
import ji.annotate.api.jiAnnotationItem;
import ji.annotate.api.jiAnnotations;
import ji.annotate.api.jiFileNetAnnotationItem;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPoint;
import ji.awt.jiVector;
import ji.document.jiDocumentConfig;
import ji.util.ArraySet;
import ji.util.jiUtilSimple;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;

/**
 * Implementation of an annotations interface needs this to perform some basic core task.<br>
 * jannot layers the need for this interface
 *
 */
public abstract class jiAbstractAnnotations implements jiAnnotations {
    protected int numPages = 0;
    protected jiVector annotationList = new ji.awt.VectorImpl();
    protected jiVector deletedAnnotationList = new ji.awt.VectorImpl();
    protected jiVector compoundAnnotationList = new ji.awt.VectorImpl();
    protected boolean zOrderNeedsUpdating = true;
    protected final String parentId;

    private final boolean filenet;
    private final boolean filenetZOrderChange;
    private final boolean filenetZOrderChangeUpdateStatus;
    public static final int LABELSORDERPAGE = 1;
    private String attachmentId;	//Maintain the AttachmentId from which this Annotation was loaded.

    public jiAbstractAnnotations(String parentId) {
        this.parentId = parentId;
        attachmentId = null;

        filenet = jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.FILENET);
        filenetZOrderChange = jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.FILENET_Z_ORDER)
                && jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.FILENET_Z_ORDER_CHANGE);
        filenetZOrderChangeUpdateStatus = jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.FILENET_UPDATESTATUS_ON_ZORDERCHANGE);
    }

    /**
     *  Sets the attachment Id for the Annotation Items in this collection,
     *  to the specified value.
     * @param attachmentId
     */
    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
        if(!annotationList.isEmpty()) {
            jiAnnotationItem annotItem = null;
            int annotCount = annotationList.size();
            for(int i=0; i<annotCount; i++) {
                annotItem = (jiAnnotationItem) annotationList.elementAt(i);
                annotItem.setAttachmentId(attachmentId);
            }
        }
    }

    /**
     *  Get the Attachment Id from which the Annotations of this collection is loaded.
     * @return the attachment Id
     */
    public String getAttachmentId() {
        return attachmentId;
    }

    @Override
    public final int getCount() {
        return annotationList.size();
    }

    @Override
    public final jiAnnotationItem getAnnotationAt(int index) {
        return (jiAnnotationItem) annotationList.elementAt(index);
    }

    @Override
    public final boolean setLowestZOrder(jiAnnotationItem annotationItem, jiAnnotationParseHelper helper) {
        boolean shiftedAnnotations = false;
        try {
            // Normalises orders first so that the shift below works on a dense sequence.
            checkZOrders();

            if (annotationItem == null) {
                return shiftedAnnotations;
            }

            long annotItemId = annotationItem.getId();
            int count = annotationList.size();
            int newZOrder = annotationItem.getZOrder();
            if (annotationItem.isDrawableType()) {
                // -1 means the item has no order yet; every drawable item is then shifted up by
                // one.
                if (newZOrder == -1){
                    newZOrder = count;
                }
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        jiAnnotationItem item = (jiAnnotationItem) annotationList.elementAt(i);
                        if(item.isDrawableType()) {
                            boolean changed = false;
                            int itemZOrder = item.getZOrder();
                            if (item.getId() == annotItemId) {
                                if(itemZOrder != 0) {
                                    item.setZOrder(0);
                                    changed = true;
                                    zOrderNeedsUpdating = true;
                                    shiftedAnnotations = true;
                                }
                            } else if (itemZOrder < newZOrder) {
                                item.setZOrder(itemZOrder + 1);
                                changed = true;
                                zOrderNeedsUpdating = true;
                                shiftedAnnotations = true;
                            }

                            // Status 0 becomes 1 only when the configuration asks for status
                            // updates on z-order change and no load is in progress.
                            if (changed && item.getStatus() == jiAnnotationItem.STATUS_NO_CHANGE && updateStatusOnZOrderChange() && !isLoadingAnnotations()) {
                                item.setStatus(jiAnnotationItem.STATUS_CHANGED);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
        return shiftedAnnotations;
    }

    @Override
    public final SortedMap<Integer,jiAnnotationItem> getAnnotationsOrdered(int pageNum, String lockId) {
        jiAnnotationItem item = null;
        int count = annotationList.size();
        SortedMap<Integer, jiAnnotationItem> annotations = new TreeMap<Integer, jiAnnotationItem>();
        int idx = 0;
        //Need traverse from end to beginning.
        for (int i = count-1; i >= 0 ; i--) {
            item = (jiAnnotationItem) annotationList.elementAt(i);
            annotations.put(idx++, item);
        }
        return annotations;
    }

    @Override
    public final SortedMap<Integer, jiAnnotationItem> getAnnotationsFilenetZOrder(int pageNum, String lockId) {
        jiAnnotationItem item = null;
        int count = annotationList.size();
        //Map is sorted in the ascending order of Filenet Original ZOrder
        SortedMap<Integer, jiAnnotationItem> annotations = new TreeMap<Integer, jiAnnotationItem>();
        // Items whose original order is 0 or less are collected here when the note-id fix is on.
        // Without the fix they go in under their original order, and items with the same order
        // replace each other in the map.
        List<jiAnnotationItem> annotNoteIdNull = null;
        //Absorb the noteId Zorder fix if set to true.
        boolean noteIdPresent = jiDocumentConfig.isSet(lockId, jiDocumentConfig.FILENET_NOTEID_ZORDER_FIX);
        for (int i = 0; i < count ; i++) {
            item = (jiAnnotationItem) annotationList.elementAt(i);
            if (item.getPageNumber(pageNum) == pageNum) {
                try {
                    int fn_og_zOrder = item.getOriginalZOrder();
                    if (!noteIdPresent) {
                        annotations.put(item.getOriginalZOrder(), item);
                    } else {
                        //If the OriginalZOrder value is greater than 0;
                        //The noteId exists for this annotation
                        if (fn_og_zOrder > 0) {
                            annotations.put(item.getOriginalZOrder(), item);
                        } else {
                            if (annotNoteIdNull == null) {
                                annotNoteIdNull = new ArrayList<jiAnnotationItem>();
                            }
                            //Add it to the List of Annotations.
                            annotNoteIdNull.add(item);
                        }
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(lockId, e);
                }
            }
        }
        //Need put the Z-order of annotations with noteId Null
        // on the top(End) of the annotation list.
        if (annotNoteIdNull != null) {
            // Negative keys sort below all positive orders; the last collected item gets -1, the
            // one before it -2, and so on.
            int idx = -1;
            for (int i = (annotNoteIdNull.size() - 1); i >= 0; i--) {
                annotations.put(idx--, annotNoteIdNull.get(i));
            }
        }
        return annotations;
    }

    @Override
    public void addAnnotationInBulk(jiAnnotationItem annotation) {
        if (annotation != null) {
            if (annotation.getType() < 0) {
                throw new RuntimeException("Please set the annotation type before adding it to Annotations: " + annotation);
            }
            // Bulk add skips the duplicate and z-order checks that addAnnotation does; an item
            // with the same id replaces the existing entry.
            annotationList.put(Long.toString(annotation.getId()), annotation);
            zOrderNeedsUpdating = true;
        }
    }

    @Override
    public void removeAnnotationInBulk(jiAnnotationItem annotation) {
        if (annotation != null) {
            if (annotation.getType() < 0) {
                throw new RuntimeException("Please set the annotation type before deleting Annotations: " + annotation);
            }
            addDeletedAnnotation(annotation);
            annotationList.remove("" + annotation.getId());
        }
    }

    @Override
    public void finishLoading() {
    }

    /**
     * Get the keys for the Annotation Items in the Annotations system.<br>
     * These keys are the same keys provided for the Annotation List.
     * @return Keys for the Annotation System.
     */
    @Override
    public final jiKeyEnumeration getKeys() {
        return annotationList.keys();
    }

    /**
     * Get the keys for the compound Annotation Items in the Annotations system.<br>
     * These keys are the same keys provided for the compound Annotation List.
     */
    @Override
    public final jiKeyEnumeration getCompoundKeys() {
        // The compound list is rebuilt lazily; any add or remove clears it through
        // clearCompoundList.
        if (compoundAnnotationList != null && compoundAnnotationList.size() == 0) {
            buildCompoundList();
        }
        return compoundAnnotationList.keys();
    }

    /**
     * Combines the saveable active items and all deleted items, keyed by id. A deleted item with
     * the same id replaces the active entry.
     */
    public void buildCompoundList() {
        if (compoundAnnotationList != null && compoundAnnotationList.size() == 0) {
            int count = annotationList.size();
            long annotId;
            if (count > 0) {
                jiAnnotationItem item = null;
                for (int i = 0; i < count; i++) {
                    item = (jiAnnotationItem) annotationList.elementAt(i);
                    if (item != null && item.isValidSaveAnnotation()) {
                        annotId = item.getId();
                        compoundAnnotationList.put("" + annotId, item);
                    }
                }
            }

            count = deletedAnnotationList.size();
            if (count > 0) {
                jiAnnotationItem item = null;
                for (int i = 0; i < count; i++) {
                    item = (jiAnnotationItem) deletedAnnotationList.elementAt(i);
                    if (item != null) {
                        annotId = item.getId();
                        compoundAnnotationList.put("" + annotId, item);
                    }
                }
            }
        }
    }

    /**
     *
     * @param annotationId	the annotation Id of the annotation to be found. (assuming it's there)
     * @return The Annotation Item if found; else null.
     */
    @Override
    public final jiAnnotationItem getAnnotationById(long annotationId) {
        jiAnnotationItem foundItem = null;

        try {
            if (annotationList != null) {
                int count = annotationList.size();

                jiAnnotationItem item = null;
                for (int i = 0; i < count; i++) {
                    item = (jiAnnotationItem) annotationList.elementAt(i);
                    if (item.getId() == annotationId) {
                        foundItem = item;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return foundItem;
    }

    /**
     *
     * @param annotationLabel	the annotation Label of the annotation to be found. (assuming it's there)
     * @return The Annotation Item if found; else null.
     */
    @Override
    public final jiAnnotationItem getAnnotationByLabel(String annotationLabel) {
        jiAnnotationItem foundItem = null;

        try {

            if (annotationLabel != null) {
                if (annotationList != null) {
                    String annotLabel = annotationLabel.toLowerCase();

                    jiAnnotationItem item = null;
                    int count = annotationList.size();
                    for (int i = 0; i < count; i++) {
                        item = (jiAnnotationItem) annotationList.elementAt(i);
                        String itemLabel = item.getLabel();
                        if (!jiUtilSimple.isEmpty(itemLabel)
                                && itemLabel.toLowerCase().equals(annotLabel)) {
                            foundItem = item;
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return foundItem;
    }

    @Override
    public Iterator<String> getAnnotationLabels(int aType, int pageNum, int orderBy) {
        List<String> labels = new ArrayList<String>();
        jiVector labelsList = new ji.awt.VectorImpl();

        if (annotationList != null) {
            int count = annotationList.size();
            jiAnnotationItem item = null;
            for (int i = 0; i < count; i++) {
                item = (jiAnnotationItem) annotationList.elementAt(i);
                if (aType >= 0) {
                    if (pageNum >= 0) {
                        if (item.getPageNumber(pageNum) == pageNum && item.getType() == aType) {
                            // the key is built from the ordering fields and the label
                            labelsList.put(orderLabels(item, orderBy) + i, item);
                        }
                    } else {
                        if (item.getType() == aType) {
                            labelsList.put(orderLabels(item, orderBy) + i, item);
                        }
                    }
                } else {
                    if (pageNum >= 0) {
                        if (item.getPageNumber(pageNum) == pageNum) {
                            labelsList.put(orderLabels(item, orderBy) + i, item);
                        }
                    } else {
                        labelsList.put(orderLabels(item, orderBy) + i, item);
                    }
                }
            }
        }

        jiKeyEnumeration keysEnum = labelsList.keys();
        while (keysEnum.hasMoreElements()) {
            jiAnnotationItem annot = (jiAnnotationItem) labelsList.get(keysEnum.nextElement());
            labels.add(annot.getLabel());
        }
        return labels.iterator();
    }

    /**
     * Builds a sortable key from zero-padded fields cut to the last 10 characters. For page order
     * it is the unpadded page, then y, x, z-order and label. Example: page 2, x 5, y 7, z 1 and
     * label "A" give "2" + "0000000007" + "0000000005" + "0000000001:A:".
     */
    private String orderLabels(jiAnnotationItem item, int orderBy) {
        if (orderBy == LABELSORDERPAGE) {
            //Need to append the page number at the beginning of the string
            //for easy sorting.
            //append the zeros to accurately sort with strings of mixed length
            String padded = "0000000000" + item.getPageNumber(1);
            padded = padded.substring(padded.length() - 10, padded.length());   //Page Number
            jiPoint pt = item.getXY();

            padded = "0000000000" + pt.x;
            padded = padded.substring(padded.length() - 10, padded.length());   //x
            String orderAsc = padded;

            padded = "0000000000" + pt.y;
            padded = padded.substring(padded.length() - 10, padded.length());   //y
            String paddedY = padded;

            padded = "0000000000" + item.getZOrder();
            padded = padded.substring(padded.length() - 10, padded.length());
            orderAsc = paddedY + orderAsc + padded + ":" + item.getLabel() + ":";
            // The page prefix is not padded, so page 10 sorts before page 2 as text.
            return ("" + item.getPageNumber(1) + orderAsc);
        } else {
            String paddedZOrder = "0000000000" + item.getZOrder();
            paddedZOrder = paddedZOrder.substring(paddedZOrder.length() - 10, paddedZOrder.length());
            return paddedZOrder + ":" + item.getLabel() + ":";
        }
    }

    /**
     * Get list of annotation Ids
     * @return list of annotation Ids
     */
    @Override
    public List<Long> getAnnotationIds() {
        List<Long> annotationIds = new ArrayList<Long>();
        if (annotationList != null) {
            int count = annotationList.size();
            jiAnnotationItem item = null;
            for (int i = 0; i < count; i++) {
                item = (jiAnnotationItem) annotationList.elementAt(i);
                annotationIds.add(item.getId());
            }
        }
        return annotationIds;
    }

    /**
     * Get the Annotation Item specified by the given Key.
     * @param key A Key for the Annotation Item searched for.
     * @return The Annotation Item if found; else null.
     */
    @Override
    public final jiAnnotationItem getAnnotation(String key) {
        return (jiAnnotationItem) annotationList.get(key);
    }

    @Override
    public final jiAnnotationItem getCompoundAnnotation(String key) {
        return (jiAnnotationItem) compoundAnnotationList.get(key);
    }

    /**
     * Check the ZOrder for the Annotations.
     * This is a bit of a misnomer in it's name; we want this to fix the ZOrders if it's broken.
     * The ZOrders of the drawable items are renumbered from 0 upwards.
     * @return The highest ZOrder found.
     */
    @Override
    public final synchronized int checkZOrders() {
        return checkZOrders(null);
    }

    public void clearCompoundList() {
        try {
            if (compoundAnnotationList != null) {
                compoundAnnotationList.clear();
            }
            zOrderNeedsUpdating = true;
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }

    }

    /**
     * Example: drawable orders {5, 2, -1, 9} become {2->0, 5->1, 9->2} and the -1 item gets 3; the
     * return value is 3.
     */
    public final int checkZOrders(jiStatusListener statusLis) {
        jiAnnotationItem item = null;
        int maxZOrders = 0;
        int totalDrawableItems = 0;

        //      Optimization for check/set Z-Orders.
        //      No need to process this every time a new annotation Item is added.
        if (!zOrderNeedsUpdating) {
            int count = annotationList.size();
            for (int i = 0; i < count; i++) {
                item = (jiAnnotationItem) annotationList.elementAt(i);
                if (item.isDrawableType()) {
                    int zOrder = item.getZOrder();
                    if (zOrder > maxZOrders) {
                        maxZOrders = zOrder;
                    }
                }
            }
            return maxZOrders;
        }

        try {
            int count = annotationList.size();
            int totalZOrdersAssigned = 0;

            //Identify how many of the annotations have a z-order assigned already.
            if (count > 0) {
                boolean needToNotify = false;
                int zOrdersAssigned = 0;
                int minZOrder = -1;

                //First pass is to determine the number of Items with assigned Z-orders.
                //And also determine what is the minimum Z-Order that has already been assigned.
                for (int i = 0; i < count; i++) {
                    item = (jiAnnotationItem) annotationList.elementAt(i);
                    int zOrder = item.getZOrder();

                    if (item.isDrawableType()) {
                        totalDrawableItems++;

                        if (zOrder > -1) {
                            zOrdersAssigned++;

                            if (minZOrder == -1) {
                                minZOrder = zOrder;
                            } else {
                                minZOrder = Math.min(minZOrder, zOrder);
                            }
                        }
                    }

                }

                int processedCount = 0;
                // Progress is reported about every 1/50th of the list, and only after 250 ms have
                // passed, so short runs send no updates.
                int divide = Math.max(count / 50, 1);
                int percentCount = divide;
                long startTime = System.currentTimeMillis();

                //The Items for which the ZOrder has been adjusted.
                Set<jiAnnotationItem> itemsAdjusted = new HashSet<jiAnnotationItem>();

                int itemsProcessed = 0;
                int curZOrder = 0;

                int lowestZOrderFound = 0;

                //Go through all the items checking for Z-Order
                while (totalZOrdersAssigned < zOrdersAssigned) {
                    boolean foundAtLeastOne = false;
                    //Go from count-1 down to 0
                    for (int i = count - 1; i >= 0; i--) {
                        item = (jiAnnotationItem) annotationList.elementAt(i);

                        if (item.isDrawableType() && !itemsAdjusted.contains(item)) {
                            int itemZOrder = item.getZOrder();

                            //Do not process Z-orders greater than the minimum number.
                            //Do not process Z-orders less than zero (-1).
                            if (itemZOrder <= minZOrder && itemZOrder >= 0) {
                                //If the currently assigned z-order differs from the current working z-order
                                if (itemZOrder != curZOrder) {
                                    item.setZOrder(curZOrder);
                                    if (item.getStatus() == jiAnnotationItem.STATUS_NO_CHANGE && updateStatusOnZOrderChange() && !isLoadingAnnotations()) {
                                        item.setStatus(jiAnnotationItem.STATUS_CHANGED);
                                    }
                                }

                                curZOrder++;

                                if (item.getZOrder() > maxZOrders) {
                                    maxZOrders = item.getZOrder();
                                }

                                totalZOrdersAssigned++;

                                itemsAdjusted.add(item);
                                foundAtLeastOne = true;

                                if (statusLis != null) {
                                    try {
                                        processedCount++;
                                        if (--percentCount <= 0) {
                                            percentCount = divide;
                                            long deltaTime = System.currentTimeMillis() - startTime;
                                            if (deltaTime > 250) {
                                                needToNotify = true;
                                                setPercent(statusLis, 100 * processedCount / count);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                //Set the min Z order that now needs to be processed.
                                minZOrder = minZOrder + 1;

                                if (totalZOrdersAssigned >= zOrdersAssigned) {
                                    break;
                                }

                            }
                        }
                    }

                    //If no items found in the past iteration, increment the minZOrder by 1.
                    if (!foundAtLeastOne) {
                        minZOrder = minZOrder + 1;
                    }
                }
                
                //Stores the number of items that are already processed
                //up-tohere in the loop.
                int itemWritten = totalZOrdersAssigned + itemsProcessed;
                boolean setZOrderWritten = true;

                // Loop until all items have been written
                while (itemWritten < totalDrawableItems && setZOrderWritten) {

                    setZOrderWritten = false;

                    // Write to the unwritten objects within this list
                    for (int i = count - 1; i >= 0; i--) {
                        item = (jiAnnotationItem) annotationList.elementAt(i);

                        // Only drawable items without a z-order that have not been handled yet
                        if (item.getZOrder() == -1 && item.isDrawableType() && !itemsAdjusted.contains(item)) {

                            setZOrderWritten = true;

                            item.setZOrder(curZOrder);
                            if (curZOrder > maxZOrders) {
                                maxZOrders = curZOrder;
                            }
                            curZOrder++;

                            itemWritten++;

                            itemsAdjusted.add(item);

                            //Notify status listener
                            if (statusLis != null) {
                                try {
                                    processedCount++;
                                    if (--percentCount <= 0) {
                                        percentCount = divide;
                                        long deltaTime = System.currentTimeMillis() - startTime;
                                        if (deltaTime > 250) {
                                            needToNotify = true;
                                            setPercent(statusLis, 100 * processedCount / count);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            break;
                        }
                    }
                }

                if (needToNotify) {
                    // Sent only when an intermediate percentage was reported, so that the listener
                    // receives a final reset.
                    setPercent(statusLis, 1);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Cleared even when an exception aborted the renumbering. The next call then only scans
        // for the maximum and does not retry.
        zOrderNeedsUpdating = false;
        return maxZOrders;
    }

    /**
     * @return	true if while processing Filenet Documents z-order change must be reflected
     *                              on the annotation status
     */
    protected boolean updateStatusOnZOrderChange() {
        boolean updateStatusOnZOrderChange = true;
        if (filenet) {
            updateStatusOnZOrderChange = false;
            if (filenetZOrderChange) {
                if (filenetZOrderChangeUpdateStatus) {
                    updateStatusOnZOrderChange = true;
                }
            }
        }
        return updateStatusOnZOrderChange;
    }

    /**
     * Sets the Highest Z-Order for the Annotation Item provided.
     *
     * @param annotationItem The Annotation Item for which the z order needs to be set.
     * @param zOrderOnly	 Flag to specify whether the z-order is the only property changing.
     * @return true if the z-order of the item was changed
     */
    @Override
    public final boolean setHighestZOrder(jiAnnotationItem annotationItem, boolean zOrderOnly, jiAnnotationParseHelper helper) {
        boolean shiftedAnnotations = false;
        try {
            //If initial zorder check not done - highest zorder value may not be correct when there are gaps
            checkZOrders();

            if (annotationItem != null) {
                if (annotationItem.isDrawableType()) {
                    int newZOrder = 0;

                    int count = annotationList.size();
                    jiAnnotationItem item = null;
                    for (int i = 0; i < count; i++) {
                        item = (jiAnnotationItem) annotationList.elementAt(i);

                        if (item.isDrawableType()) {
                            newZOrder++;

                            // This records each item's order before an edit, but only for FileNet
                            // z-order documents where z-order change is disabled and more than the
                            // order is edited.
                            if (!zOrderOnly && helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET) && helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET_Z_ORDER) && !helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET_Z_ORDER_CHANGE)) {
                                ((jiAbstractAnnotationItem) item).setPreEditZOrder(item.getZOrder());
                            }
                        }
                    }

                    // The target must end up with the top order, count of drawables - 1. Clearing
                    // its order and renumbering appends it after all assigned items.
                    if (annotationItem.getZOrder() != newZOrder - 1) {
                        ((jiAbstractAnnotationItem) annotationItem).clearZOrder();
                        zOrderNeedsUpdating = true;
                        checkZOrders();
                        shiftedAnnotations = true;
                    }
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return shiftedAnnotations;
    }

    protected abstract void setPercent(jiStatusListener percentLis, int percent);

    /**
     * Remove the Annotation Item from the list.
     *
     * @param item The Annotation Item to be removed from internal storage.
     */
    @Override
    public final void remove(jiAnnotationItem item) {
    	try {
    		// The key is the id in decimal text, matching the keys used by addAnnotation.
    		jiAnnotationItem annotationItem = (jiAnnotationItem) annotationList.get("" + item.getId());
    		if(annotationItem != null) {
    			removeAnnotation(annotationItem);
    			clearCompoundList();
    		}
    	}catch(Exception e){
    		jiLogManager.handleException(parentId, e);
    	}
        // Runs even when the removal above failed or the item was unknown.
        annotationList.remove("" + item.getId());
    }

    /**
     * @param annotationItem The Annotation Item to be removed from the Annotations.
     */
    public boolean removeAnnotation(jiAnnotationItem annotationItem) {
        return removeAnnotation(annotationItem, true);
    }

    /**
     * Only the first item whose id matches is removed; it is recorded as deleted before it leaves
     * the list.
     */
    protected final boolean removeAnnotation(jiAnnotationItem annotationItem, boolean checkZOrder) {
        if (annotationItem != null) {
            if (annotationList.containsValue(annotationItem)) {

                int count = annotationList.size();

                jiAnnotationItem item = null;
                for (int i = 0; i < count; i++) {
                    item = (jiAnnotationItem) annotationList.elementAt(i);
                    if (item.getId() == annotationItem.getId()) {
                        addDeletedAnnotation(item);
                        annotationList.removeElementAt(i);
                        if (checkZOrder) {
                            checkZOrders();
                        }
                        clearCompoundList();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected final void addDeletedAnnotation(jiAnnotationItem annot) {
        addDeletedAnnotation(annot, false);
    }

    /**
     * Add specified annotation item to the deleted list if necessary. Override
     * methods will insert any additional checks that would prevent this method from
     * doing it's work
     *
     * @param annot
     * @param force
     */
    protected void addDeletedAnnotation(jiAnnotationItem annot, boolean force) {
        try {
            if (annot == null || !canAddDeleted(annot)) {
                return;
            }

            int status = annot.getStatus();
            if (status == 1 || status == 0 || force) {
                if (annot.getType() >= 0) {
                    long annotId = annot.getId();
                    boolean duplicate = false;

                    //If not a duplicate, add to deleted list.
                    int count = deletedAnnotationList.size();
                    for (int dIx = 0; dIx < count; dIx++) {
                        if (((jiAnnotationItem) deletedAnnotationList.elementAt(dIx)).getId() == annotId) {
                            duplicate = true;
                            break;
                        }
                    }

                    if (!duplicate) {
                        annot.setStatus(jiAnnotationItem.STATUS_DELETED);
                        deletedAnnotationList.put("" + annot.getId(), annot);
                        zOrderNeedsUpdating = true;
                        clearCompoundList();
                    }
                } else {
                    // Thrown inside the try block, so it is logged, not passed to the caller.
                    throw new Exception("Please set the deleted annotation type before adding it to Annotations: " + annot);
                }
            } else {
                //Need to set status as deleted so that this annot will not be sent back during any further save.
                if (status != 3) {
                    annot.setStatus(jiAnnotationItem.STATUS_DELETED);
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    protected abstract boolean canAddDeleted(jiAnnotationItem annot);

    /**
     * Clears the compound and deleted lists, then removes all annotations and releases their resources.
     */
    @Override
    public void releaseResources() {
        clearCompoundList();
        removeDeletedAnnotations();
        removeAll(true);
    }

    /**
     * Remove all the Annotation Items in the system.
     * @param refToo Whether the resources of the annotation items are also to be released.
     */
    public final void removeAll(boolean refToo) {
        try {
            if (annotationList != null) {
                try {
                    if (refToo) {
                        int count = annotationList.size();
                        if (count > 0) {
                            jiAnnotationItem item = null;
                            for (int i = 0; i < count; i++) {
                                item = (jiAnnotationItem) annotationList.elementAt(i);
                                if (item != null) {
                                    item.releaseResources();
                                }
                                item = null;
                            }
                        }
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                }

                annotationList.clear();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }

        // Clears again so the list is empty even if the guarded clear above threw.
        annotationList.clear();
    }

    @Override
    public final void startAddingAnnotations(int numItems, jiAnnotationParseHelper helper) {
        try {
            //Make sure the container always has enough space
            //to avoid numerous expansions of it.
            annotationList.ensureCapacity(numItems);
            checkZOrders();
            clearCompoundList();
        } catch (Exception exEnsureCapacity) {
            exEnsureCapacity.printStackTrace();
        }
    }

    /**
     * Get the total number of <b>Active</b> Annotation Items.
     * @return The size of this map.
     *
     */
    @Override
    public int size() {
        return annotationList.size();
    }

    public int getDeletedSize() {
        return deletedAnnotationList == null ? 0 : deletedAnnotationList.size();
    }

    @Override
    public abstract boolean setLoadingAnnotations(boolean loadingAnnotations);

    /**
     * Clears the deleted list first, then drops active items with status 3. The loop runs
     * backwards so removals do not shift indexes still to be visited.
     */
    @Override
    public final void removeDeletedAnnotations() {
        clearCompoundList();

        //Erase the deleted annotations list also.
        try {
            if (deletedAnnotationList != null) {
                deletedAnnotationList.clear();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }

        //Remove the active ones which have been marked deleted.
        int size = annotationList.size();
        if (size > 0) {
            jiAnnotationItem item = null;

            for (int i = size - 1; i >= 0; i--) {
                item = (jiAnnotationItem) annotationList.elementAt(i);

                if (item.getStatus() == jiAnnotationItem.STATUS_DELETED) {
                    // Page-rotation items stay unless FILENET_SAVE_IMAGEROTATION is set.
                    if (item.isPageRotationAnnotation()) {
                        if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.FILENET_SAVE_IMAGEROTATION)) {
                            annotationList.removeElementAt(i);
                        }
                    } else {
                        annotationList.removeElementAt(i);
                    }
                }
            }
        }
    }

    /**
     * The target must be a jiAbstractAnnotations. Active items are added as inactive copies
     * without z-order checks. Deleted items are forced into the target's deleted list whatever
     * their status.
     */
    @Override
    public void copyAnnotationsInto(jiAnnotations copyImportTo, jiAnnotationParseHelper helper, jiStatusListener statusLis) {
        jiAbstractAnnotations copyInto = (jiAbstractAnnotations) copyImportTo;
        int count = annotationList.size();

        copyInto.numPages = numPages;

        if (count > 0) {
            jiAbstractAnnotationItem annot = null;
            int anCount = count;
            int processedCount = 0;
            int divide = Math.max(anCount / 50, 1);
            int percentCount = divide;
            long startTime = System.currentTimeMillis();
            boolean notified = false;
            for (int i = 0; i < count; i++) {
                annot = (jiAbstractAnnotationItem) annotationList.elementAt(i);
                if (annot != null && annot.canCopyAnnotation(helper.getParentId())) {	//Check if the definition id of the copied annotation is defined in the current XML.
                    copyInto.addAnnotation(annot.getCopyInactive(helper), false, helper);
                }

                if (statusLis != null) {
                    try {
                        processedCount++;
                        if (--percentCount <= 0) {
                            percentCount = divide;
                            long deltaTime = System.currentTimeMillis() - startTime;
                            if (deltaTime > 250) {
                                notified = true;
                                setPercent(statusLis, 100 * processedCount / anCount);
                            }
                        }
                    } catch (Exception e) {
                        jiLogManager.handleException(parentId, e);
                    }
                }
            }
        }

        //Now copy deleted annotations.
        count = deletedAnnotationList.size();
        if (count > 0) {
            jiAnnotationItem annot = null;
            jiAnnotationItem copiedAnnot = null;
            for (int i = 0; i < count; i++) {
                annot = (jiAnnotationItem) deletedAnnotationList.elementAt(i);
                if (annot != null) {
                    copiedAnnot = annot.getCopy(helper);

                    try {
                        copyInto.addDeletedAnnotation(copiedAnnot, true);
                    } catch (Exception e) {
                        jiLogManager.handleException(parentId, e);
                    }
                }
            }
        }
    }

    public void addAnnotation(jiAnnotationItem annot, boolean makeCopy, jiAnnotationParseHelper helper) {
        addAnnotation(annot, makeCopy, helper, false);
    }
    /**
        * Add a new Annotation Item.<br>
        *
        * @param annotationItem The annotation item to add to the Annotations.
        * @param makeCopy Whether the Z-Orders are checked before and after the item is added.
        * @param helper The Annotation Parse Helper to resolve annot design parameters
        * @param setAttachmentId Whether the item gets the attachment Id of this collection.
        */

    public void addAnnotation(jiAnnotationItem annotationItem, boolean makeCopy, jiAnnotationParseHelper helper, boolean setAttachmentId) {
        if (annotationItem != null) {
            if (annotationItem.getType() < 0) {
                throw new RuntimeException("Please set the annotation type before adding it to Annotations: " + annotationItem);
            } else {
                if(setAttachmentId) {
                    annotationItem.setAttachmentId(this.attachmentId);
                }
                long id = annotationItem.getId();
                boolean duplicate = false;
                StringBuilder duplicateItems = new StringBuilder();
                int size = annotationList.size();

                int maxFilenetId = 0;
                for (int i = 0; i < size; i++) {
                	jiAnnotationItem item = (jiAnnotationItem) annotationList.elementAt(i);
                	
                	if (item != null) {
                		if (item.getId() == id) {
                			duplicate = true;
                			// this is a duplicate - no reason to continue unless tracing
                			if (!jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
                				break;
                			}
                		}
                		
                		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
                			if (item.getLabel().equalsIgnoreCase(annotationItem.getLabel())) {
                				duplicateItems.append(" ").append(item.getLabel());
                			}
                		}
                		
                		if (item instanceof jiFileNetAnnotationItem) {
                			maxFilenetId = getMaxFNId(maxFilenetId, (jiFileNetAnnotationItem) item);
                		}
                	}
                }
                // A new (status 2) FileNet item without an FnId gets one more than the highest
                // numeric FnId in the list; non-numeric ids are ignored.
                if (annotationItem.getStatus() == jiAnnotationItem.STATUS_NEW && annotationItem instanceof jiFileNetAnnotationItem && ((jiFileNetAnnotationItem) annotationItem).getFnId() == null) {
                	((jiFileNetAnnotationItem) annotationItem).setFnId(Integer.toString(maxFilenetId + 1));
                }
                if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT) && !duplicateItems.toString().isEmpty()) {
                	jiLogManager.logText(parentId, "Duplicate Annotation label (Case insensitive check): " + annotationItem.getLabel());
                	jiLogManager.logText(parentId, "\tDuplicates found: " + duplicateItems.toString());
                }

                if (!duplicate && annotationItem != null) {
                    if (makeCopy) {
                        checkZOrders();
                    }
                    annotationList.put("" + annotationItem.getId(), annotationItem);
                    if (makeCopy) {
                        checkZOrders();
                    }
                    clearCompoundList();
                }
            }
        }
        // Set even when the item was rejected as a duplicate, so the next checkZOrders does a full
        // pass.
        zOrderNeedsUpdating = true;
    }

    /**
     * Check whether there are any drawable annotations.
     * iterate through the list of annotations.
     * @return true when there are drawable annotations otherwise false
     */
    @Override
    public final boolean hasDrawableAnnotations() {
        jiKeyEnumeration e = getKeys();
        jiAnnotationItem item = null;
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            item = getAnnotation(key);
            if (item.isDrawableType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether there are any drawable annotations on the page being searched
     * iterate through the list of annotations.
     * @return true when there are drawable annotations otherwise false
     */
    @Override
    public final boolean hasDrawableAnnotations(int pageNumber) {
        int annotCnt = getCount();
        jiAnnotationItem anItem = null;
        for (int i = 0; i < annotCnt; i++) {
            anItem = getAnnotationAt(i);
            // Uses getPageNumber(0) here, unlike the other page filters, which pass the page being
            // looked for.
            if (anItem.getPageNumber(0) == pageNumber && anItem.isDrawableType()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isItemsUpdated(jiAnnotationParseHelper helper) {
        return isItemsUpdated(helper, null);
    }
    /**
    * Does a check if Annotation items have been updated and requires an update
    *           of something. This requires an update to the document/attachment.
    *
    * @param helper Annotation context helper to resolve document config
    * @param filter simple annotation filter
    * @return boolean
    */
    @Override
    public boolean isItemsUpdated(jiAnnotationParseHelper helper, SimpleAnnotationFilter filter) {
    	jiAnnotationItem item = null;
    	boolean requiresUpdate = false;

    	try {
    		jiKeyEnumeration e;
    		e = annotationList.keys();

    		while (e.hasMoreElements()) {
    			String key = e.nextElement();
    			item = (jiAnnotationItem) annotationList.get(key);

    			//Check if there is an Active annotation
    			if(filter == null || filter.accept(item)) {
	    			// Only items whose type is saveable count. Any such item needing a save, or
	    			// any pending deletion, means an update is required.
	    			if (jiAnnotationParser.isAttributeSet(
	    					helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),
	    					item,
	    					item.getTypeId(),
	    		    			ArraySet.SAVEABLE,
	    		    			true,
	    		    			parentId)) {

	    		            if (item.needsSavingStatus(helper)) {
	    		                requiresUpdate = true;
	    		                break;
	    		            }
	    			}
    			}
    		}

    		if(!requiresUpdate) {
    			//Check if there are Deleted annotations to persist.
    			if(deletedAnnotationList != null) {
    				if(deletedAnnotationList.size() > 0) {
    					requiresUpdate = true;
    				}
    			}
    		}
    	} catch(Exception ex) {
                jiLogManager.handleException(parentId, ex);
    	}

    	return requiresUpdate;
    }
    //Helper method to store Filenet Annotation Max id.
    private int getMaxFNId(int collectedVal, jiFileNetAnnotationItem item) {
    	int maxVal = collectedVal;
        try {
        	maxVal = Math.max(maxVal, Integer.parseInt(item.getFnId()));
        } catch (NumberFormatException e) {
			//the exception might occur for values other than integer
		}
		return maxVal;
    }
}
