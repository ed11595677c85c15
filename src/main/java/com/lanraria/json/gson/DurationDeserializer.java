/*
 * Gson deserializer that builds a Joda Duration from a count of milliseconds.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.Duration;

public class DurationDeserializer implements JsonDeserializer<Duration> {

	@Override
	public Duration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		long duration;
		try {
			// Reading the primitive as a string accepts both 1500 and "1500". A fraction such as
			// 1.5 fails parseLong and becomes a JsonParseException.
			duration = Long.parseLong(json.getAsJsonPrimitive().getAsString());
		} catch (NumberFormatException e) {
			throw new JsonParseException(e.getMessage(), e);
		}

		return new Duration(duration);
	}

}
