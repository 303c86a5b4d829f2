package ji.annotate;

import java.lang.reflect.Method;

import valritor.logging.jiLogManager;

/**
 * Calls a security dialog class that the installation names in its configuration. The class
 * needs a public constructor without arguments and editSecurity methods taking the document id,
 * the annotation id, the request data and either a show flag or the existing permission XML;
 * they return the new permission data. A releaseResources method, when present, is called at
 * the end.
 */
public class jiSecurityDialogWrapper {

    private final Object dialog;
    private final String logId;

    public jiSecurityDialogWrapper(Class<?> dialogClass, String logId) throws Exception {
        // Throws when the class has no accessible constructor without arguments.
        this.dialog = dialogClass.getDeclaredConstructor().newInstance();
        this.logId = logId;
    }

    /** Asks for the permissions of an annotation; with show false the dialog stays hidden. */
    public String editSecurity(String docId, String annotationId, String requestData, boolean show) throws Exception {
        // getMethod finds only public methods, and the last parameter must be the primitive
        // boolean, not Boolean.
        Method m = dialog.getClass().getMethod("editSecurity", String.class, String.class, String.class, boolean.class);
        // An exception inside the dialog reaches the caller wrapped in InvocationTargetException;
        // a return value that is not a String fails the cast.
        return (String) m.invoke(dialog, docId, annotationId, requestData, Boolean.valueOf(show));
    }

    /** Lets the user edit the existing permission XML of an annotation; returns the edited XML. */
    public String editSecurity(String docId, String annotationId, String requestData, String securityXML)
            throws Exception {
        Method m = dialog.getClass().getMethod("editSecurity", String.class, String.class, String.class, String.class);
        return (String) m.invoke(dialog, docId, annotationId, requestData, securityXML);
    }

    public void releaseResources() {
        try {
            Method m = dialog.getClass().getMethod("releaseResources");
            m.invoke(dialog);
        } catch (NoSuchMethodException e) {
            // the dialog holds nothing to release
        } catch (Exception e) {
            // Other failures of releaseResources are logged, never thrown.
            jiLogManager.handleException(logId, e);
        }
    }
}
