package lorvarix.filter.email.pageable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PageableEmailUtils {
	
		/**
		 * Gets the value of a variable held in a particular instance of a class and held as a private variable.
		 * Individual Reflected objects have "setAccessible(boolean)" to allow access to private members.
		 * @param caller
		 * @param prop
		 * @return the value, or null on failure
		 */
		public static final Object getReflectedVariable(Object caller, Field prop) {
			try{
				return prop.get(caller);
			}catch(Throwable t){t.printStackTrace();}
			return null;
		}
		/**
		 * Sets the value of a variable held in a particular instance of a class and held as a private variable.
		 * Individual Reflected objects have "setAccessible(boolean)" to allow access to private members.
		 * @param caller
		 * @param prop
		 * @param value
		 */
		public static final void setReflectedVariable(Object caller, Field prop, Object value) {
			try{
				prop.set(caller, value);
			}catch(IllegalAccessException iae){iae.printStackTrace();}
		}
		/**
		 * Returns the elements of an array held in a field of an object.
		 * @param caller
		 * @param field
		 * @return the elements, or null on failure
		 */
		public static final Object[] getReflectedArray(Object caller, Field field) {
			int i; Object retVal;
			try{
				Object primRef = field.get(caller);
				int ln = Array.getLength(primRef);
				retVal = new Object[ln];
				for (i=0; i<ln; i++) {
					((Object[])retVal)[i] = Array.get(primRef, i);
				}
				return (Object[])retVal;
			}catch(Throwable t){t.printStackTrace();}
			return null;
		}
		/**
		 * Sets an array held in a field of an object.
		 * @param caller
		 * @param field
		 * @param arrayPrimitive
		 */
		public static final void setReflectedArray(Object caller, Field field, Object arrayPrimitive) {
			try{
				field.set(caller, arrayPrimitive);
			}catch(Throwable t){t.printStackTrace();}
		}
		/**
		 * Reflective way to call a private void method
		 * @param caller
		 * @param method
		 * @param args
		 */
		public static final void fireReflectedVoidMethod(Object caller, Method method, Object[] args) {
			try{
				method.invoke(caller, args);
			}catch(Throwable t){t.printStackTrace();}
		}
		/**
		 * Reflective way to call a private method w/ return.
		 * @param caller
		 * @param method
		 * @param args
		 * @return the method's result, or null on failure
		 */
		public static final Object fireReflectedReturnMethod(Object caller, Method method, Object[] args) {
			Object retVal = null;
			try{
				retVal = method.invoke(caller, args);
			}catch(Throwable t){t.printStackTrace();}
			return retVal;
		}
	}
