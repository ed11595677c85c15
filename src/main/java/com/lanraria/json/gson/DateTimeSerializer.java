/*
 * Gson serializer that writes a DateTime as a JSON string that DateTimeConvert builds from the
 * instant.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanraria.fenbevio.DateTimeConvert;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateTimeSerializer implements JsonSerializer<DateTime> {

	@Override
	public JsonElement serialize(DateTime src, Type typeOfSrc,
			JsonSerializationContext context) {

		// toDate keeps only the instant, so the zone of src does not reach the output.
		return new JsonPrimitive(DateTimeConvert.toISO8601String(src.toDate()));
	}

}
