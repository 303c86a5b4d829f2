/*
 * Lets Gson read and write DocumentAction subclasses polymorphically. Writing stores each object's
 * simple class name under a "type" key, and reading resolves that name back to a class in
 * DocumentAction's package.
 */
package com.ibm.dv.docbuilder.actions.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ibm.dv.docbuilder.actions.DocumentAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Map class names to DocumentAction classes for GSON use.
 */
public class DocumentActionTypeAdapterFactory extends DocumentTypeAdapterFactory<DocumentAction> {

	/**
	 * Cache of resolved classes, keyed by the name found in JSON and shared by every instance of
	 * this factory.
	 */
	private static Map<String, Class<DocumentAction>> classes = new HashMap<>();

	@SuppressWarnings("unchecked")
	private static Class<DocumentAction> getClass(String className) {
		Class<DocumentAction> cls = classes.get(className);
		if( cls == null ) {
			try {
				// For a "type" of "Foo" this loads Foo from the same package as DocumentAction, so
				// classes kept in other packages are not found.
				cls = (Class<DocumentAction>) Class.forName(DocumentAction.class.getPackage().getName() + "." + className);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			classes.put(className, cls);
		}
		return cls;
	}

	// ================== implement base class behaviors ==================

	@Override
	protected boolean isApplicable(TypeToken<?> type) {
		return DocumentAction.class.isAssignableFrom(type.getRawType());
	}

	@Override
	protected void duringWrite(JsonElement toWrite, DocumentAction target) {
		JsonObject objToWrite = toWrite.getAsJsonObject();
		objToWrite.addProperty("type", target.getClass().getSimpleName() );
	}

	@Override
	protected Class<? extends DocumentAction> duringRead(JsonElement toRead) {
		JsonElement type = toRead.getAsJsonObject().get("type");
		// Reading needs the tag to pick a class, so JSON without "type" fails here before any
		// field is read.
		if( type == null ) throw new NullPointerException("No type specified.");
		return getClass(type.getAsString());
	}

}
