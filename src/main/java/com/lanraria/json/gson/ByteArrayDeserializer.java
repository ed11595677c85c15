/*
 * Gson deserializer that turns a Base64 JSON string back into a byte array; text that is not valid
 * Base64 makes decode throw IllegalArgumentException.
 */
package com.lanraria.json.gson;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ByteArrayDeserializer implements JsonDeserializer<byte[]> {

	@Override
	public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		return Base64.decode(json.getAsJsonPrimitive().getAsString(), Base64.DEFAULT);
	}

}
