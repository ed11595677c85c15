/*
 * Gson deserializer that reads a DateTime from a JSON string parsed by DateTimeConvert.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanraria.fenbevio.DateTimeConvert;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class DateTimeDeserializer implements JsonDeserializer<DateTime> {
	@Override
	public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		Date date;
		try {
			date = DateTimeConvert.fromISO8601String(json.getAsJsonPrimitive().getAsString());
		} catch (ParseException e) {
			// ParseException is checked and deserialize may not throw it, so it is wrapped in
			// JsonParseException, the error Gson reports for bad input.
			throw new JsonParseException(e.getMessage(), e);
		}

		// The resulting DateTime carries the JVM default time zone, whatever offset the text held.
		return new DateTime(date);
	}

}
