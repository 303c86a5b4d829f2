/*
 * Fixed names and integer codes for script events: two string keys and a set of distinct int event
 * codes, the kind passed as the acType argument of JavaScriptFirer.fireJSEvent. Classes
 * implementing this interface can use every constant without qualifying it.
 */
package ji.v1event;

public interface JavaScriptEventConstants {
    String EVENT_HANDLER = "eventHandler";

    String EVENT_INTEREST = "eventInterest";

    /**
     * Codes begin at 1, so zero is not the code of any event listed here and can be told apart
     * from all of them.
     */
    int TRANSFORM = 1;

    int UNDO = 2;

    int PRINT_PAGE = 3;

    int PRINT_VISIBLE = 4;

    int OPENED = 5;

    int SAVED = 6;

    int CLICK = 7;

    int DBLCLICK = 8;

    int PAGE = 9;

    int TIMEOUT = 10;

    int CUSTOM = 11;

    int SELECT = 12;

    int UNSELECT = 13;

    int MOUSE_DOWN = 14;

    int MOUSE_UP = 15;

    int NEXT_DOC = 16;

    int PREV_DOC = 17;

    int FIRST_DOC = 18;

    int LAST_DOC = 19;

    int SET_DOC = 20;

    int END_TAB = 21;

    int READY = 22;

    int ANNOTATION = 23;

    int ANNOTATIONS_SAVED_OK = 24;

    int ANNOTATIONS_SAVED_FAILED = 25;

    int PRINT_CANCELLED = 26;

    int PRINT_END = 27;

    int ANNOTATION_SELECTED = 28;

    int ANNOTATION_DESELECTED = 29;

    int ANNOTATION_CREATED = 30;

    int DOCUMENT_SAVE_FAILED = 31;

    int ANNOTATION_UPDATED = 32;

    int ANNOTATION_RESTORED = 33;

    int PAGE_RENDERED = 34;

    int AREA_SELECTED = 35;

    int SIGNATUREPICKER = 36;

    int KEYPRESS = 37;

    int FULL_PAGE_RENDERED = 38;

    int ALL_FULL_PAGES_RENDERED = 39;

    int SHOW_TASK_LIST = 40;

    int KEEP_ALIVE = 41;

    int SAVE_COMPLETE = 42;

    int CACHE_ACCESS_DENIED = 43;

    int GET_ALTERNATIVE_URL = 44;

    int GET_ALTERNATIVE_URL_ON_ERROR = 45;

    int MAGNIFIER = 46;
    
    int CANCELLED_SAVE = 47;
    
    int TASK_COMPLETE = 48;
  
    /**
     * Codes rise by one from TRANSFORM, except that 49 is skipped here: no constant in this
     * interface uses it.
     */
    int LAST_PAGE_RENDERED = 50;
    
    int WORKFLOW_CANCELLED = 51;
    
    int WORKFLOW_FAILED = 52;
    
    int PRE_RENDER = 53;
    
    int DOCUMENT_PRE_PROCESSING = 54;
    
    int FILTER_TYPE_USED = 55;
    
    int FILTER_TYPE_ATTEMPT_FAILED = 56;
    
    int PRINT_START = 57;

    int PAGE_START = 58;
    
    int ANNOTATIONS_RETRIEVAL_OK = 59;
    
    int ANNOTATIONS_RETRIEVAL_FAILED = 60;

    /**
     * The failure codes 61 to 63 are separate values for opening a document, a page and a
     * thumbnail.
     */
    int OPEN_DOC_FAILED = 61;
    
    int OPEN_PAGE_FAILED = 62;
    
    int OPEN_THUMBNAIL_FAILED=63;
    
    int SESSION_CHECK=64;
    
    int ANNOTATIONS_ACTIVATED=65;
    
    int ANNOTATIONS_DEACTIVATED=66;
    
    int ANNOTATIONS_DELETED=67;
    
    int MOUSE_MOVE=68;
    
    int DRAGGING_RECTANGLE_START=69;
    
    int DRAGGING_RECTANGLE=70;
    
    int DRAGGING_RECTANGLE_END=71;
    
    int RETURN_IMAGE_AREA=72;
    
    int RETURN_IMAGE_AREA_FAILED=73;
    
    int TOOLTIP_SHOW=74;
    
    int TOOLTIP_HIDE=75;
    
    int CLOSED=76;
    
    int MODE_CHANGED=77;
    
    int TASK_START=78;
    
    int TASK_STARTED=79;
    
    int TASK_STATUS=80;
    
    int PAGE_ADDED=81;
    
    int CLIPBOARD_COPY_OK=82;
    
    int CLIPBOARD_COPY_FAILED=83;
    
    int DOCUMENT_CHANGED=84;
    
    int MODE_CHANGE_START=85;
    
    int MODE_CHANGE_CANCELLED=86;
    
    int PAGE_SELECTION_UPDATED=87;
    
    int THUMB_VIEW_RENDERED=88;
    
    /**
     * This is the highest code, 89; a new event code needs a value that none of the constants
     * above already holds, since two constants sharing one int could not be told apart.
     */
    int INTERNAL_VIEW_DISPOSED=89;
    
}
