package com.lanraria.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerializerTest {
	public static class Item {
		public String name;
		public int count;
		public Integer[] values;
		public String note;
	}

	@Test
	public void objectRoundTripsThroughJson() throws Exception {
		Item item = new Item();
		item.name = "kiosk";
		item.count = 3;
		item.values = new Integer[] { 1, 2 };
		item.note = "null";

		Item back = (Item) Deserializer.Deserialize(Item.class, Serializer.Serialize(item));

		assertEquals("kiosk", back.name);
		assertEquals(3, back.count);
		assertArrayEquals(new Integer[] { 1, 2 }, back.values);
		assertEquals("null", back.note);
	}

	@Test
	public void aNullArrayRoundTripsAsNull() throws Exception {
		Item back = (Item) Deserializer.Deserialize(Item.class, Serializer.Serialize(new Item()));

		assertNull(back.values);
	}
}
