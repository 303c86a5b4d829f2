/*
 * Turns an object graph into a JSON-like string by reflection. createJSON starts at the source
 * object, and createJSONObject calls each declared no-argument get/is method on it. A return type
 * in the object-class set is walked recursively through arrays, Sets, Lists, Maps or nested
 * objects. A return type in the property-class set becomes one key/value pair through
 * createPropertyFromMethod, and getters of any other return type are skipped. Both class sets and
 * the outputNull flag are fixed per instance and shared by every recursive call; level -1
 * suppresses all padding, otherwise each nesting step adds one tab.
 */
package ji.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class JSONCreator {
	private final static boolean DEBUG = true;
	/**
	 * Classes whose getter results are walked as nested objects or containers; lookup is by exact
	 * class, so a subclass or interface type matches only if listed itself.
	 */
	private HashSet objectSet;
	/**
	 * Classes whose getter results are written as scalar values, by exact class.
	 */
	private HashSet propertySet;
	private Object sourceObject;
	/**
	 * When true, a null scalar property is written as null; when false its key is dropped
	 * entirely.
	 */
	private boolean outputNull;
	

	/**
	 * Null arrays leave the corresponding set empty, and duplicate classes collapse into one
	 * entry.
	 */
	public JSONCreator(Object sourceObject, Class[] objectClasses, Class[] propertyClasses) {
		this.sourceObject = sourceObject;
		objectSet = new HashSet();
		propertySet = new HashSet();
		if (objectClasses != null) {
			for (int i = 0; i < objectClasses.length; i++) {
				objectSet.add(objectClasses[i]);
			}
		}
		if (propertyClasses != null) {
			for (int i = 0; i < propertyClasses.length; i++) {
				propertySet.add(propertyClasses[i]);
			}
		}
		outputNull = true;
	}
	
	public void setOutputNull(boolean outputNull) {
		this.outputNull = outputNull;
	}
	
	/**
	 * compact gives level -1, so no newlines or tabs at any depth; otherwise level 0, so even the
	 * top brace starts with a newline.
	 */
	public String createJSON(boolean compact) {
		return createJSONObject(sourceObject, compact ? -1 : 0);
	}
	
	private String createJSONObject(Object obj, int level) {
		String padding = getPadding(level);
		// level -1 means no padding at any depth
		int nextLevel = level == -1 ? -1 : level+1;
		StringBuffer ret = new StringBuffer();
		Method[] methods;
		StringBuffer toAdd;
		if (obj != null) {
			ret.append(padding).append("{");
			// getDeclaredMethods lists only the object's own class's methods, not inherited
			// getters, in no guaranteed order, so key order in the output can vary.
			methods = obj.getClass().getDeclaredMethods();
			Object objectColl = null;
			Object prop = null;
			Object item = null;
			Object value = null;
			// Set after the first member is written, so every later member gets a separator before
			// it.
			boolean inList = false;
			for (int i=0; i<methods.length;i++) {
				toAdd = new StringBuffer();
				if (methods[i].getName().startsWith("get") || methods[i].getName().startsWith("is")) {
					if (methods[i].getParameterTypes().length == 0) {
						Class returnType = methods[i].getReturnType();
						if (objectSet.contains(returnType)) {
							try {
								Object[] array = null;
								if (returnType.isArray()) {
									array = (Object[])methods[i].invoke(obj, null);
									objectColl = null;
								} else {
									objectColl = methods[i].invoke(obj, null);
								}
								// A null getter result writes nothing, not even the key, whatever
								// outputNull says.
								if (objectColl != null || array != null) {
									if (inList)
										toAdd.append(", ");
									toAdd.append(getVariableName(methods[i])).append(": ");
									// Arrays, Sets and Lists all become JSON arrays; each element
									// is rendered by its own runtime class.
									if (returnType.isArray() || objectColl instanceof Set || objectColl instanceof List) {
										toAdd.append("[");
										if (returnType.isArray() && array != null) {
											for(int j=0;j<array.length;j++) {
												if (j!=0)
													toAdd.append(", ");
												toAdd.append(createJSONObject(array[j], nextLevel));
											}
										} else {
											Iterator iter = ((Collection)objectColl).iterator();
											while (iter.hasNext()) {
												item = iter.next();
												// Collection items are matched on their runtime
												// class; an item in neither set produces no output.
												if (item.getClass().isPrimitive() && propertySet.contains(item.getClass())) {
													toAdd.append(item);
													if (iter.hasNext()) {
														toAdd.append(", ");
													}
												} else if (propertySet.contains(item.getClass())) {
													toAdd.append("\"");
													toAdd.append(JsonUtil.escapeForJson(item.toString()));
													toAdd.append("\"");
													if (iter.hasNext()) {
														toAdd.append(", ");
													}
												} else if (objectSet.contains(item.getClass())) {
													toAdd.append(createJSONObject(item, nextLevel));
													if (iter.hasNext())
														toAdd.append(", ");
												}
											}
										}
										toAdd.append("]");
									} else if (objectColl instanceof Map) {
										Map map = (Map)objectColl;
										toAdd.append(padding);
										toAdd.append("{");
										Iterator keys = map.keySet().iterator();
										Object key = null;
										value = null;
										while (keys.hasNext()) {
											key = keys.next();
											value = map.get(key);
											// Map values are looked up by runtime class, with
											// objectSet checked before propertySet.
											if (objectSet.contains(value.getClass())) {
												toAdd.append("\"").append(key).append("\":");
												toAdd.append(createJSONObject(value, nextLevel));
												if (keys.hasNext())
													toAdd.append(", ");
											} else if (propertySet.contains(value.getClass())) { 
												// Map property values that are numbers or booleans are
												// written unquoted; others are quoted and escaped.
												toAdd.append("\"").append(key).append("\":");
												if (value instanceof Number || value instanceof Boolean)
													toAdd.append(value);
												else
													toAdd.append("\"").append(JsonUtil.escapeForJson(value.toString())).append("\"");
												if (keys.hasNext())
													toAdd.append(", ");
											}
										}
										toAdd.append(padding);
										toAdd.append("}");
									} else {
										// Any other object-set type is rendered as a nested object
										// one level deeper.
										toAdd.append(createJSONObject(objectColl, nextLevel));
									}
									// toAdd reaches ret only once fully built, so an exception
									// partway through leaves this member out entirely.
									ret.append(toAdd.toString());
									inList = true;
								}
							} catch (InvocationTargetException itE) {
								itE.getTargetException().printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (propertySet.contains(returnType)) {
							try {
								prop = createPropertyFromMethod(methods[i], obj, nextLevel);
								toAdd.append(prop);
								// An empty string from createPropertyFromMethod means a skipped
								// null, so no comma and no member are written.
								if (toAdd.length() != 0) {
									if (inList)
										ret.append(",");
									ret.append(toAdd.toString());
									inList = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			ret.append(padding);
			ret.append("}");
		}
		return ret.toString();
	}
	
	/**
	 * Returns padding, quoted key, colon and value. A primitive return type prints unquoted, so
	 * getCount returning 5 gives "count":5. Any other type, wrappers included, is quoted and
	 * escaped. A null value gives "null" only when outputNull is set, else the empty string.
	 */
	private String createPropertyFromMethod(Method method, Object caller, int level) throws Exception {
		String ret = null;
		String key = getVariableName(method);
		Object value = null;
		value = method.invoke(caller, null);
		if (value == null) {
			if (outputNull) {
				ret = "null";
			}
		} else if (method.getReturnType().isPrimitive()) {
			ret = value.toString();
		} else {
			// Non-primitive values are quoted and their content is escaped.
			ret = "\"" + JsonUtil.escapeForJson(value.toString()) + "\"";
		}
		if (ret == null)
			ret = "";
		else
			ret = getPadding(level) + key + ":" + ret;
		return ret;
	}
	
	/**
	 * Drops the "get" or "is" prefix and lowercases the next character in English, so getFooBar
	 * gives "fooBar" and isOpen gives "open", both quoted.
	 */
	private String getVariableName(Method m) {
		int endIndex = 3;
		if (m.getName().startsWith("is"))
			endIndex = 2;
		return "\"" + m.getName().substring(endIndex, endIndex+1).toLowerCase(Locale.ENGLISH) + m.getName().substring(endIndex+1) + "\"";
	}
	
	/**
	 * Returns a newline plus one tab per level, so level 2 gives "\n\t\t"; level -1 gives the
	 * empty string because DEBUG is true.
	 */
	private String getPadding(int level) {
		if (DEBUG && level == -1)
			return "";
		String ret = "\n";
		for (int i=0;i<level;i++)
			ret += "\t";
		return ret;
	}
}
