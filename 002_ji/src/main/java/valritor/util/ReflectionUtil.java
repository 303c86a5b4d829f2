package valritor.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The type parameter only ties the object arguments and return values to one type.
 */
public class ReflectionUtil<T> {

	/**
	 * A util method that sets the values of the object's fields, including inherited ones.
	 * Note that this method will throw an error if an object field is not found in the primitive or class arrays.
	 * 
	 * @param pOb The object to act upon  
	 * @param pClassArray An array of classes for this object
	 * @param pClassValArray An array of values for those object fields
	 * @param pPrimArray An array of primitives for an object to set
	 * @param pPrimValArray The array of primitive values for those object fields
	 * @return The object acted upon
	 */
	public T setFieldsOfObject(T pOb, Class[] pClassArray, Object [] pClassValArray, Class [] pPrimArray, Object [] pPrimValArray)
			throws IllegalArgumentException, IllegalAccessException {

		if( pOb == null) {
			throw new IllegalArgumentException("Input object to act upon cannot be null");
		}
		if(pClassArray == null || pClassValArray == null || pClassArray.length != pClassValArray.length) {
			throw new IllegalArgumentException("Classes to look for must match class values to set");
		}

		if(pPrimArray == null || pPrimValArray == null || pPrimArray.length != pPrimValArray.length) {
			throw new IllegalArgumentException("Primitives to look for must match primitive values to set");
		}			

	
		// The list includes fields from every superclass, including Object.
		List <Field> lAllFields = getAllFields(new ArrayList<Field>(), pOb.getClass());
		for(final Field lField : lAllFields) {
			
			// Skip fields declared by Object
			// Also if the field is marked final or static we cannot set that value on the field
			if( lField.getDeclaringClass() == Object.class
				|| Modifier.isFinal(lField.getModifiers()) 
				|| Modifier.isStatic(lField.getModifiers())) { 
				continue;
			}
			
			boolean lMatched = false;
			// This allows private fields to be set and read.
			lField.setAccessible(true);
			
			Class lFieldType = lField.getType();
			
			// Peel off any primitives first
			for(int i = 0; i < pPrimArray.length; ++i) {
				// Fields are matched by exact type, not by assignability. If several entries
				// match, the last one wins.
				if(lFieldType == pPrimArray[i]) {
					lField.set(pOb, pPrimValArray[i]);
					lMatched = true;
				}
			}
			
			if(!lMatched) {
				// Look for a class match
				for(int i = 0; i < pClassArray.length; ++i) {
					if(lFieldType == pClassArray[i]) {
						// isInstance(List.class) asks whether the Class object itself is a List.
						// That is false for any field type, so this branch is not taken and the
						// else branch assigns the value.
						if(lFieldType.isInstance(List.class)) {
							Class genericMatchClass = (Class) ((ParameterizedType) lFieldType.getGenericSuperclass()).getActualTypeArguments()[0]; 
							if(genericMatchClass.isInstance(String.class)) {
								List lStringList = (List) lField.get(pOb);
								if ( pClassValArray[i] instanceof String) {
									lStringList.add((String) pClassValArray[i]);
									
								} else {
									throw new IllegalArgumentException("String Lists are the only lists currently supported");
								}
							}
							
						} else {
							lField.set(pOb, pClassValArray[i]);
						}
						lMatched = true;
					}
				} // end for class walk
			}//End if not pri
			// Any settable field with no matching type makes the whole call fail. Fields
			// set before the failure keep their new values.
			if(!lMatched) {
				throw new IllegalStateException("The object to act upon contains values that we do not account for: " + lField.getName());
			}
		}
		return pOb;
	}
	

	/**
	 * Compares the non-final, non-static fields of two objects, ignoring the fields
	 * whose names are in the ignore list. The names of differing fields are printed.
	 * 
	 * @param pObj1 The first object
	 * @param pObj2 The second object
	 * @param pIgnoreList The names of fields to ignore
	 * @return true if no compared field differs
	 */
	public boolean isObjectEqual(T pObj1, T pObj2, List <String> pIgnoreList) throws IllegalArgumentException, IllegalAccessException {
		List<Field> differingFields = new ArrayList<Field>();
		List <Field> lFirstList = new ArrayList<Field>();
		// Fields are paired by position, so both objects must have the same class layout for the
		// comparison to make sense.
		lFirstList = getAllFields(lFirstList, pObj1.getClass());
		
		List <Field> lSecondList = new ArrayList<Field>();
		lSecondList = getAllFields(lSecondList, pObj2.getClass());
		
		if(lFirstList.size() != lSecondList.size()) {
			return false;
		}
		
		for (int i = 0; i < lFirstList.size(); i++) {
			Field lField1 = lFirstList.get(i);
			Field lField2 = lSecondList.get(i);
			lField1.setAccessible(true);
			lField2.setAccessible(true);

			// Only the first object's field modifiers are checked.
			if (Modifier.isFinal(lField1.getModifiers()) || Modifier.isStatic(lField1.getModifiers())) {
				continue;
			}

			Object ob1 = lField1.get(pObj1);
			Object ob2 = lField2.get(pObj2);
			// Fields are compared with equals, so arrays are compared by identity. If both values
			// are null, the fields count as equal.
			if ( (ob1 == null && ob2 != null) || (ob1 != null && ob2 == null ) || (ob1 != null && !ob1.equals(ob2))) {
				// Ignored fields are still read. Only their differences are discarded.
				if (!pIgnoreList.contains(lField1.getName())) {
					differingFields.add(lField1);
					differingFields.add(lField2);
				}
			}

		}
		if (differingFields.size() > 0) {
			// Each difference adds two fields to the list, one from each object, so the count is
			// halved.
			System.err.println("DifferingFields count: " + differingFields.size()/2);
			System.err.println("Field name from each object: ");
			for (Field field : differingFields) {
				System.err.println("DifferingField: " + field.getName());
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Recursive method to get all the declared fields in this class and through the class hierarchy
	 * */
	public List<Field> getAllFields(List<Field> fields, Class<?> type) {
		// Adds this class's declared fields before those of its superclasses. The passed list is
		// changed and then returned.
		fields.addAll(Arrays.asList(type.getDeclaredFields()));

		if (type.getSuperclass() != null) {
			getAllFields(fields, type.getSuperclass());
		}

		return fields;
	}

	
	/**
	 * Gets the total field count for the object's class and any classes that it inherits
	 * **/
	public int getFieldCount(T pOb) {
		if( pOb == null) {
			throw new IllegalArgumentException("Input object to act upon cannot be null");
		}
		
		List <Field> fieldList = getAllFields(new ArrayList<Field>(), pOb.getClass());	
		return fieldList.size();
	}
}
