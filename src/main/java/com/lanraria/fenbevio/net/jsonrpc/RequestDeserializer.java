/*
 * A Gson deserializer that builds a Request from a JSON object's id, method and params. When
 * params is absent it defaults to an empty array.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RequestDeserializer implements JsonDeserializer<Request> {
	@Override
	public Request deserialize(JsonElement json, Type type,
			JsonDeserializationContext context) throws JsonParseException {
		JsonObject jobject = json.getAsJsonObject();

		// A missing id or method makes get return null, and the next call throws
		// NullPointerException. A root that is not an object, or params that are not an array,
		// throws IllegalStateException.
		int id = jobject.get("id").getAsInt();

		String method = jobject.get("method").getAsString();
		JsonArray params = jobject.has("params") ? jobject.get("params").getAsJsonArray() : new JsonArray();

		Request request = new Request(id, method, params);

		return request;
	}
}
