/*
 * Converts lists of DocumentAction objects to and from JSON through one shared Gson instance built
 * on first use. That instance carries both type-tagging factories and the Rotation adapter, so
 * sources and rotations nested inside actions use the same configuration.
 */
package com.ibm.dv.docbuilder.actions.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ibm.dv.docbuilder.actions.DocumentAction;

import java.lang.reflect.Type;
import java.util.List;

import ji.util.Rotation;

/**
 * Can be used to convert documentAction and document to and from JSON.
 * uses GSON.
 */
public class ActionsGson {

	private static Gson gson;


	private static Gson gson() {
		if( gson == null ) {
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapterFactory( new DocumentActionTypeAdapterFactory() );
			builder.registerTypeAdapterFactory( new DocumentSourceTypeAdapterFactory() );
			builder.registerTypeAdapter( Rotation.class, new RotationTypeAdapter() );
			gson = builder.create();
		}
		return gson;
	}


	public static List<DocumentAction> actionsFromJson( String json  ) {
		// A TypeToken keeps the List element type, which a plain class literal would lose to
		// erasure.
		Type type = new TypeToken<List<DocumentAction>>(){}.getType();
		return gson().fromJson(json,type);
	}


	public static String actionsToJson( List<DocumentAction> actions ) {
		return gson().toJson(actions);
	}
}
