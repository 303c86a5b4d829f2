package ji.annotate.api;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotationsListener;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiVector;
import ji.v1event.jiStatusListener;

public interface jiAnnotations
{
	/**
	 * Method to set loading flag to true when annotations are to be loaded to this instance.  This mechanism is used to disable eventing and
	 * avoid generating lots of events when a list of annotations are added to an instance.
	 * @param value - flag to enable or disable loading state.
	 * @return boolean
	 */
	boolean setLoadingAnnotations(boolean value);
	
	/**
	 * Method to check if annotations loading is enabled.
	 * @return boolean 
	 */
	boolean isLoadingAnnotations();
	
	/**
	 * Method to check is loading of annotations failed or suspended due to some reason.
	 * @return boolean
	 */
	boolean isLoadingAnnotationsFailed();
	
	/**
	 * Returns the total number of annotation items that are stored. 
	 * @return int - number of annotation items
	 */
	int getCount();
	
	/**
	 * Returns the annotation item at the specified index.
	 * @param index - index into collection
	 * @return jiAnnotationItem
	 */
	jiAnnotationItem getAnnotationAt(int index);
	
	/**
	 * Method to get annotations for a particular page and filenet type.  If no filenet type is specified then
	 * all annotations for the page are returned.  The order of the annotations in the sorted map that is returned
	 * is in increasing order of zorder.
	 * @param pageno   - page number of the annotations
	 * @param fnatype - filenet annotation type or null
	 * @return SortedMap
	 */
	SortedMap<Integer, jiAnnotationItem> getAnnotationsFilenetZOrder(int pageNum, String lockId);
	
	/**
	 * Method to get annotations for a particular page and filenet type.  If no filenet type is specified then
	 * all annotations for the page are returned.  The order of the annotations in the sorted map that is returned
	 * is in increasing order of zorder.
	 * @param pageno   - page number of the annotations
	 * @param fnatype - filenet annotation type or null
	 * @return SortedMap
	 */
	SortedMap<Integer, jiAnnotationItem> getAnnotationsOrdered(int pageNum, String lockId);
	
	/**
	 * Very useful method to prime the system with the number of annotations that are going to be added to it so that the annotation parser
	 * can be notified that annotation process is starting.
	 * @param numberOfAnnotations - number of annotations to be loaded
	 * @param parser              - annotation parser
	 */
	void startAddingAnnotations(int numberOfAnnotations, jiAnnotationParseHelper parser);
	
	/**
	 * Method to add annotation item to map without sending any events and checking for any validity constraints.
	 * @param item - annotation to add
	 */
	void addAnnotationInBulk(jiAnnotationItem item);
	
	/**
	 * Called immediately after AddAnnotationInBulk has been called for each annotation to be added.  This method sends an annotations updated
	 * event and notifies the annotation parser that adding annotations has finished.
	 */
	void finishLoading();
	
	/**
	 * Very useful method for handling error conditions during the process of adding of annotations to this instance.  The method notifies the
	 * annotation parser that no more annotations will be added if the error is deemed fatal.
	 * @param errorMessage - error message describing error condition as enough info is provided regarding the parsing and addition of annotations.
	 */
	void finishAddingAnnotationsError(String errorMessage);
	
	/**
	 * Method to set the z-order of the specified annotation in front of any other annotations.
	 * @param item          - annotation item
	 * @param checkVisible - check whether only visible annotation should be checked for z-order
	 * @param parser        - annotation parser and context for performing operations on the annotation
	 * @return boolean 
	 */
	boolean setHighestZOrder(jiAnnotationItem item, boolean zOrderOnly, jiAnnotationParseHelper parser);
	
	/**
	 * Method to set the z-order of the specified annotation at the back of any other annotations.
	 * @param item   - annotation item
	 * @param parser - annotation parser and context for performing operations on the annotation
	 * @return boolean
	 */
	boolean setLowestZOrder(jiAnnotationItem item, jiAnnotationParseHelper parser);
	
	/**
	 * Method to return the keys of the items stored in this structure
	 * @return jiKeyEnumeration
	 */
	jiKeyEnumeration getKeys();
	
	/**
	 * Method to return the keys of the items stored in this structure
	 * @return jiKeyEnumeration
	 */
	jiKeyEnumeration getCompoundKeys();
	
	/**
	 * Method to return a specified annotation in this structure by a key which in the case of FileNet API is used to decypher compound annotation relationships.
	 * @param key - key of the annotation to return
	 * @return jiAnnotationItem
	 */
	jiAnnotationItem getAnnotation(String key);
	
	/**
	 * Method to return a specified annotation in this structure by critiquing a string representation of the annotation.
	 * @param labelProperty - string representation of the annotation to return
	 * @return jiAnnotationItem
	 */
	jiAnnotationItem getAnnotationByLabel(String labelProperty);
	
	/**
	 * Method used to retrieve an annotation by ID.
	 * @param id - id of annotation
	 * @return jiAnnotationItem
	 */
	jiAnnotationItem getAnnotationById(long id);
	
	/**
	 * Method to return a collection of compound annotation items that are associated with a specified key in this structure only.  The method checks
	 * that the key provided represents a compound relationship.
	 * @param key - key of compound relationship
	 * @return jiAnnotationItem
	 */
	jiAnnotationItem getCompoundAnnotation(String key);
	
	/**
	 * Method to return an iterator to parse all labels off annotation items in this structure for the specified page in the specified z-order range.
	 * @param pageno  - page number
	 * @param zorder1 - min z-order
	 * @param zorder2 - max z-order
	 * @return Iterator
	 */
	Iterator<String> getAnnotationLabels(int aType, int pageNum, int orderBy);
	
	/**
	 * Returns a list of ids of annotation items.
	 * @return List
	 */
	List<Long> getAnnotationIds();
	
	/**
	 * Method to force a check zorders for all annotations and push out any the annotation items and compare zoders of each one.  The zorder is not
	 * per page but for the overall document.  The zorder of an annotation can be altered by the following actions:
	 * 1. copy and paste the annotation onto another page
	 * 2. by altering the zorder through the ui
	 * 3. by altering the page size which may mean that lines get pushed out
	 * @return int
	 */
	int checkZOrders();
	
	/**
	 * Very special method to remove a specified annotation item from this structure, unset the deleted status before removing
	 * the annotation.
	 * @param item - annotation to remove
	 */
	void remove(jiAnnotationItem item);
	
	/**
	 * Method to remove all annotations that are persistent and marked as deleted.
	 */
	void removeDeletedAnnotations();
	
	/**
	 * Method to force the annotation parser to remove and drop any linked resources.
	 */
	void releaseResources();

	/**
	 * Retrieves the number of events that have been stored on this instance.
	 */
	int size();
	
	/**
	 * Method to return a copy the entire list of annotations or annotations filtered by zorder range.  The method does not copy item by item from the
	 * source vector but rather copies the entire structure and then plays the annotations back into the new instance by reparsing each annotation item
	 * using the annotation parser and then securing a new zorder for the recreated annotation.  This ensures zorders are not screwed up and modelled
	 * against the actual strings used to model each annotation.  Only valid annotations are rebuilt.
	 * @param parser   - annotation parser to use for rebuilding the structure
	 * @param listener - status listener
	 * @return jiAnnotations
	 */
	jiAnnotations getCopy(jiAnnotationParseHelper parser, jiStatusListener listener);
	
	/**
	 * Method to copy the entire list of annotations or annotations filtered by zorder range.  The method does not copy item by item from the
	 * source vector but rather copies the entire structure and then plays the annotations back into the new instance by reparsing each annotation item
	 * using the annotation parser and then securing a new zorder for the recrerated annotation.  This ensures zorders are not screwed up and modelled
	 * against the actual strings used to model each annotation.  Only valid annotations are rebuilt.
	 * @param annotations - annotations to receive copy
	 * @param parser      - annotation parser to use for rebuilding the structure
	 * @param listener    - status listener
	 */
	void copyAnnotationsInto(jiAnnotations annotations, jiAnnotationParseHelper parser, jiStatusListener listener);
	
	/**
	 * Method to check all persistent and non-persistent annotations to see if there are any differences.  Persistent annotations that have been
	 * deleted are included as are those annotations that have been flagged with an invalid authentication status.
	 * @param parser - annotation parser
	 * @return boolean
	 */
	boolean isItemsUpdated(jiAnnotationParseHelper parser);
	
	/**
	 * Method to check all valid persistent and non-persistent annotations to see if there are any differences.  Annotations that are not deleted and
	 * those annotations that have their authentication status set to NOT_AUTHENTICATED are considered.
	 * @param parser - annotation parser
	 * @param filter - filter
	 * @return boolean
	 */
	boolean isItemsUpdated(jiAnnotationParseHelper parser, SimpleAnnotationFilter filter);
	
	/**
	 * Method to clear any annotations stored within.
	 */
	void removeAll();
	
	/**
	 * Method to check if this instance contains annotations which can be drawn onto a page.
	 * @return boolean
	 */
	boolean hasDrawableAnnotations();
	
	/**
	 * Method to check if this instance contains annotations for a specified page which can be drawn onto a page.
	 * @param pageno - page to check
	 * @return boolean
	 */
	boolean hasDrawableAnnotations(int pageno);
	
	/**
	 * Method to given the list of stored annotations at another structure which returns only those for a particular page.
	 * @param pageno - page number of the annotations
	 * @param parser - annotation parser and context used for parsing contents of annotation
	 * @return jiAnnotations
	 */
	jiAnnotations getAnnotations(int pageno, jiAnnotationParseHelper parser);
	
	/**
	 * Method to get all deleted annotations.
	 * @param parser - parser
	 * @return jiAnnotations
	 */
	jiAnnotations getDeletedAnnotations(jiAnnotationParseHelper parser);
	
	/**
	 * Generates an annotation updated event thereby notfying all registered listeners that changes have occurred.
	 * @param item      - annotation item
	 * @param eventType - type of event
	 */
	void fireAnnotationUpdatedEvent(jiAnnotationItem item, int eventType);
	
	/**
	 * Generates an annotations updated event thereby notfying all registered listeners that changes have occurred.
	 * @param action      - one of ADDED, UPDATE, ALL, DELETED
	 * @param eventType - type of event
	 */
	void fireAnnotationsUpdatedEvent(String annotationId, int eventType);
	
	/**
	 * Method to register a listener to receive notification of any changes to annotations.
	 * @param listener - jiAnnotationsListener 
	 */
	void addAnnotationsListener(jiAnnotationsListener listener);
	
	/**
	 * Method to deregister listener.
	 * @param listener - jiAnnotationsListener
	 */
	void removeAnnotationsListener(jiAnnotationsListener listener);
	
	/**
	 * Method to return the internal list of valid annotations.  This functionality is provided for efficiency reasons to avoid back to back invocations
	 * of getCount() and getAnnotationAt(int) for performing loops upon the stored annotations.  This method should be handled without affecting the
	 * objects stored within the vector instance.  For example, avoid using sorting or insertion/deletion routines on this vector without proper release
	 * handling for side-effects.
	 * @return jiVector
	 */
	jiVector getAnnotationList();
	
	/**
	 * Method to add a valid annotation to the structure.
	 * @param annotation - annotation item to add
	 * @param parser     - annotation parser
	 * @throws Exception
	 */
	void addAnnotation(jiAnnotationItem annotation, jiAnnotationParseHelper parser) throws Exception;
	
	/**
	 * Method to remove an annotation in bulk without throwing events are checking for removal constraints.
	 * @param item - annotation to remove
	 */
	void removeAnnotationInBulk(jiAnnotationItem item);
}
