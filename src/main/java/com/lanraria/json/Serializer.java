/*
 * Writes an object graph as JSON text through a single JSONStringer, recursing into containers.
 * Plain JSON values are written as they are, and Iterables and Java arrays become JSON arrays. A
 * DateTime becomes its epoch milliseconds and an enum its toString text. Any other object becomes
 * a JSON object of its public fields. Each array or object opened on the stringer is closed in the
 * same call, which keeps the nesting balanced.
 */
package com.lanraria.json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Serializer {
	private static void Serialize(Object o, JSONStringer jsonStringer)
			throws JSONException, IllegalAccessException {
		// Java null is written as JSON null, the same as JSONObject.NULL.
		if (o instanceof JSONArray
				|| o instanceof JSONObject
				|| o == null
				|| o instanceof Boolean
				|| o == JSONObject.NULL
				|| o instanceof Number
				|| o instanceof String) {
			jsonStringer.value(o != null ? o : JSONObject.NULL);
		} else if (o instanceof Iterable<?> ){
			jsonStringer.array();
			for (Object obj2 : (Iterable<?>) o) {
				Serialize(obj2, jsonStringer);
			}
			jsonStringer.endArray();
		} else if (o instanceof DateTime) {
			jsonStringer.value(((DateTime)o).getMillis());
		} else if (o.getClass().isEnum()) {
			jsonStringer.value(o.toString());
		} else {
			Class<?> type = o.getClass();
			if (type.isArray()) {
				jsonStringer.array();
				// Array.get boxes the elements of primitive arrays such as byte[].
				for (int i = 0; i < Array.getLength(o); i++) {
					Serialize(Array.get(o, i), jsonStringer);
				}
				jsonStringer.endArray();
			} else {

				// getFields lists only public fields, inherited ones included, so private state is
				// not written.
				Field[] fields = type.getFields();
				jsonStringer.object();
				for (Field field : fields) {
                    if (field.getName().equals("this$0"))
                    {
                        //This Field is set by the java compiler it's the parent object 
                        //It doesn't make any sense to serialize this...
                        continue;
                    }
                    
					field.setAccessible(true);
					Object objectToSerialize = field.get(o);

					jsonStringer.key(field.getName());
					Serialize(objectToSerialize, jsonStringer);
				}
				jsonStringer.endObject();
			}
		}

	}

	/**
	 * Returns one JSON value for o; for example, an object with one public int field a set to 1
	 * gives {"a":1}.
	 */
	public static String Serialize(Object o) throws JSONException,
			IllegalAccessException {
		JSONStringer jsonStringer = new JSONStringer();
		Serialize(o, jsonStringer);
		return jsonStringer.toString();
	}
}
