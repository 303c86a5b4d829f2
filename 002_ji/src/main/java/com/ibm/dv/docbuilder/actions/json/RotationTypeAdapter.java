/*
 * Writes a Rotation as its degree count and reads one back from a number, a string or null.
 */
package com.ibm.dv.docbuilder.actions.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import ji.util.Rotation;

public class RotationTypeAdapter extends TypeAdapter<Rotation> {
	
	@Override
	public void write(JsonWriter out, Rotation value) throws IOException {
		if( value == null )
			out.nullValue();
		else
			out.value(value.getDegrees());
	}

	@Override
	public Rotation read(JsonReader in) throws IOException {
		if( in.peek() == JsonToken.NULL ) {
			// The null token must be consumed so the reader can move past it.
			in.nextNull();
			return null;
		} else if( in.peek() == JsonToken.NUMBER ) {
			try {
				// nextInt throws NumberFormatException for a number that is not a whole int, such
				// as 90.5, and control then reaches the IllegalArgumentException below.
				int degrees = in.nextInt();
				return Rotation.fromDegrees(degrees);
			} catch( NumberFormatException nfe ) {
				// ignored... will be thrown below.
			}
		} else if( in.peek() == JsonToken.STRING ) {
			return Rotation.fromString( in.nextString() );
		}

		// else
		throw new IllegalArgumentException("Invalid JSON for Rotation value.");
	}

}
