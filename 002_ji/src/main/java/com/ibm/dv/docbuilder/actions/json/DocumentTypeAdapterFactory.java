package com.ibm.dv.docbuilder.actions.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Create JSON type adapters for derived types specified by the derived class.
 */
public abstract class DocumentTypeAdapterFactory<U> implements TypeAdapterFactory {

	/**
	 * defines whether this adapter should be used
	 * @param type
	 * @return
	 */
	protected abstract boolean isApplicable( TypeToken<?> type );


	/**
	 * put type into object as part of writing.
	 * @param toWrite	object to write into
	 * @param target	target of write
	 */
	protected abstract void duringWrite(JsonElement toWrite, U target);


	/**
	 * decide what class should be used when reading contents of a JsonElement
	 * @param toRead	element to read from
	 * @return
	 */
	protected abstract Class<? extends U> duringRead(JsonElement toRead);

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
		// Returning null lets Gson try the next factory for types this one does not handle.
		if (! isApplicable(type)) {
			return null;
		}
		final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
		return (TypeAdapter<T>) new TypeAdapter<U>() {
			public void write(JsonWriter out, U value) throws IOException {
				// The delegate is looked up for the runtime class and skips this factory, so
				// writing does not recurse into itself.
				@SuppressWarnings("rawtypes")
				TypeAdapter ta = gson.getDelegateAdapter(DocumentTypeAdapterFactory.this, TypeToken.get(value.getClass()));

				// write without type-info
				JsonElement tree = ta.toJsonTree(value);
				// add type-info
				DocumentTypeAdapterFactory.this.duringWrite(tree, value);

				// The tree is written through Gson after duringWrite has changed it, so the added
				// type field reaches the output.
				gson.toJson(tree,out);
			}

			public U read(JsonReader in) throws IOException {
				// The whole element is read into a tree first so duringRead can inspect fields
				// before the concrete class is chosen.
				JsonElement tree = elementAdapter.read(in);
				Class<? extends U> cls = duringRead(tree);
				@SuppressWarnings("rawtypes")
				TypeAdapter ta = gson.getDelegateAdapter(DocumentTypeAdapterFactory.this, TypeToken.get(cls));
				// The unchecked cast holds because duringRead returns a subclass of U.
				return (U) ta.fromJsonTree(tree);
			}
		};
	}

}
