package com.lanraria.json.gson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsonAdaptersTest {
	public static class Item {
		byte[] data;
		DateTime time;
		Duration duration;
	}

	@Test
	public void bytesTimeAndDurationRoundTrip() {
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(byte[].class, new ByteArraySerializer())
				.registerTypeAdapter(byte[].class, new ByteArrayDeserializer())
				.registerTypeAdapter(DateTime.class, new DateTimeSerializer())
				.registerTypeAdapter(DateTime.class, new DateTimeDeserializer())
				.registerTypeAdapter(Duration.class, new DurationSerializer())
				.registerTypeAdapter(Duration.class, new DurationDeserializer())
				.create();
		Item item = new Item();
		item.data = new byte[] { 0, 1, (byte) 255 };
		item.time = new DateTime(2024, 5, 17, 8, 30, 15);
		item.duration = new Duration(90500);

		Item back = gson.fromJson(gson.toJson(item), Item.class);

		assertArrayEquals(item.data, back.data);
		assertEquals(item.time.getMillis(), back.time.getMillis());
		assertEquals(item.duration, back.duration);
	}
}
