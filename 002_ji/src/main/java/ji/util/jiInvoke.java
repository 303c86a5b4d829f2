package ji.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import valritor.logging.jiLogManager;

/**
 * A class for invoking methods on an object via reflection. The object and its methods are
 * examined once at contruction, then repeatedly invoked via the contained methodName of the Method objects. This
 * class then provides a simple interface for invoking methods by their string names.
 * <b>
 * <br>e.g. jiInvoke a = new jiInvoke(this, "Here");
 * <br>a.invoke("getLog");
 * <br><br>public class ji.util.jiInvoke
 */
public class jiInvoke
{
    private final Object obj;
	private final String parentId;
	/**
	 * Keys are method names only, so of several overloads or inherited methods with the same name,
	 * the last one returned by getMethods() wins. Only public methods are listed.
	 */
	private final Map<String, Method> methods = new HashMap<String, Method>();
	
	/**
	 * Creates a new instance of jiInvoke
	 */
	public jiInvoke(Object root, String id)
	{
		obj = root;
		parentId = id;
                
		// The method table is built once here, so later calls do no lookup by reflection.
		for (Method m : obj.getClass().getMethods())
			methods.put(m.getName(), m);
	}
	
	/**
	 * Invokes the method of the given name
	 *
	 * @param methodName The name of the method to invoke
	 * @param args The list of arguments to pass to the method
	 */
	public final Object invoke(String methodName, Object... args) throws Exception
	{
		Method m = methods.get(methodName);
		
		// A missing method is thrown to the caller, but failures inside the call are not.
		if (m == null)
			throw new Exception("Method " + methodName + " not found in object: " + obj);
		
		// Any failure raised by the target, or bad arguments, goes to the log manager under
		// parentId, and the method then returns null. A null result can therefore mean either a
		// failure or a real null return.
		try { return m.invoke(obj, args); }
		catch (Throwable t) { jiLogManager.handleException(parentId, t); }
		
		return null;
	}
        
    /**
	 * Invokes the method of the given name and throws an exception.
	 *
	 * @param methodName The name of the method to invoke
	 * @param args The list of arguments to pass to the method
	 */
	public final Object invokeWithException(String methodName, Object... args) throws Exception
	{
        try
        {
            Method m = methods.get(methodName);

            if (m == null)
                    throw new Exception("Method " + methodName + " not found in object: " + obj);

            return m.invoke(obj, args);
        }
        catch (InvocationTargetException e)
        {
            // Unwrapping the target exception lets callers catch the method's own exception type
            // instead of InvocationTargetException. Exceptions other than
            // InvocationTargetException, such as IllegalAccessException, pass through unchanged.
            Throwable th = e.getTargetException();
            if (th instanceof Exception)
                throw (Exception)th;
            if (th instanceof Error)
                throw (Error)th;
            throw e;
        }
	}
}
