/*
 * Holds a static map, shared by all callers, from dialog id strings to DialogHandler objects.
 * setJSDialogHandler registers a handler or, given a null handler, removes the entry, and a null
 * id makes it do nothing. getJSDialogHandler looks a handler up and returns null when none is
 * registered.
 */
package ji.graphic;

import java.util.Hashtable;

/**
 * Registry of dialog handlers keyed by dialog id.
 */

public class jiDialogManager {

    static Hashtable dialogHandlers = new Hashtable();

    /**
     * Recreates the map if the package-visible field has been set to null, so callers always get a
     * usable table.
     */
    private static synchronized Hashtable getDialogHandlers() {
        if (dialogHandlers==null) {
            dialogHandlers = new Hashtable();
        }
        return dialogHandlers;
    }

    public static void setJSDialogHandler(String fromDialogId, DialogHandler jsDialogHandler) {
        Hashtable localDialogHandlers = getDialogHandlers();
        synchronized(localDialogHandlers) {
            if (jsDialogHandler==null) {
                if (fromDialogId!=null) {
                    localDialogHandlers.remove(fromDialogId);
                }
            } else if (fromDialogId!=null) {
                localDialogHandlers.put(fromDialogId, jsDialogHandler);
            }
        }
    }

    public static DialogHandler getJSDialogHandler(String fromDialogId) {
        Hashtable localDialogHandlers = getDialogHandlers();
        synchronized(localDialogHandlers) {
            Object handler=null;
            handler = localDialogHandlers.get(fromDialogId);
            if (handler instanceof DialogHandler) return (DialogHandler) handler;
            return null;
        }
    }

    /**
     * The manager only stores and returns these handlers; it never calls their methods.
     */
    public static interface DialogHandler {
        public void setMessage(String iconStyle, String title, String message, String title2);
        public void setMessage(String title, String message);
        public boolean show();
    }

}
