/*
 * Gson serializer that writes a Joda Duration as a JSON number of milliseconds, so two seconds
 * becomes 2000, which DurationDeserializer reads back.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.Duration;

public class DurationSerializer implements JsonSerializer<Duration> {

	@Override
	public JsonElement serialize(Duration src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(src.getMillis());
	}

}
