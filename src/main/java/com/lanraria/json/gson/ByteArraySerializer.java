/*
 * Gson serializer that writes a byte array as one Base64 JSON string using the DEFAULT flags,
 * which keep padding and break long output into lines.
 */
package com.lanraria.json.gson;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ByteArraySerializer implements JsonSerializer<byte[]> {

	@Override
	public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(Base64.encodeToString(src, Base64.DEFAULT));
	}

}
