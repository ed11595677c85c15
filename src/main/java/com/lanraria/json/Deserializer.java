/*
 * Turns org.json values into instances of a requested Java type by reflection. Both Deserialize
 * overloads end in ConvertToType, which picks a case from the target type and the runtime class of
 * the value. JSON objects become new instances whose public fields DeserializeJsonObject fills by
 * key. JSON arrays become typed Java arrays. Each part of either is converted by a recursive
 * ConvertToType call, and numbers and strings become boxed primitives or strings.
 */
package com.lanraria.json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deserializer {

	private Deserializer() {

	}

	/**
	 * Parses text into the boxed target kind, treating int and Integer alike: ("12", int.class)
	 * gives 12, and ("yes", boolean.class) gives false. A char takes the first character, and any
	 * other type gets the text back unchanged.
	 */
	private static Object ChangeToPrimitiveType(Class<?> type, String str) {
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(str);
		} else if (type == float.class || type == Float.class) {
			return Float.parseFloat(str);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(str);
		} else if (type == byte.class || type == Byte.class) {
			return Byte.parseByte(str);
		} else if (type == short.class || type == Short.class) {
			return Short.parseShort(str);
		} else if (type == long.class || type == Long.class) {
			return Long.parseLong(str);
		} else if (type == double.class || type == Double.class) {
			return Double.parseDouble(str);
		} else if (type == char.class || type == Character.class) {
			return str.charAt(0);
		}
		return str;
	}

	/**
	 * The checks run in a fixed order, and the first one that matches wins.
	 */
	private static Object ConvertToType(Class<?> type, Object o)
			throws IllegalArgumentException, IllegalAccessException,
			InstantiationException, InvocationTargetException,
			NoSuchMethodException, SecurityException {

		if (o == null) {
			return null;
		}
		// This comes before the "null" text test, so the text "null" stays a string, and a number
		// 3 becomes "3".
		if (type == String.class) {
			if (o == JSONObject.NULL) {
				return null;
			} else {
				return o.toString();
			}
		}
		// For all other targets, the text "null" counts as JSON null.
		if (o.getClass() == String.class && o.equals("null")) {
			return null;
		}

		// Nested JSONObject or JSONArray values come back unconverted.
		if (type == Object.class) {
			return o;
		}
		if (o == JSONObject.NULL) {
			return null;
		}

		// An Integer for an int target, for instance, is returned as is.
		if (isEqualType(type, o.getClass())) {
			return o;
		}

		if (o.getClass() == JSONObject.class) {
			/*
			 * object deserialization
			 */
			Object res = type.getConstructor().newInstance();
			DeserializeJsonObject((JSONObject) o, res);
			return res;
		} else if (type.isArray()) {
			/*
			 * array deserialization
			 */
			JSONArray arr = (JSONArray) o;
			Class<?> containingType = type.getComponentType();
			Object res = Array.newInstance(containingType, arr.length());

			for (int i = 0; i < arr.length(); i++) {
				Object val = null;
				// A failed element read leaves that slot null.
				try {
					val = ConvertToType(containingType, arr.get(i));
				} catch (JSONException e) {
					val = null;
				}
				Array.set(res, i, val);
			}
			return res;
		} else {
			// Numbers are narrowed or widened to the target: 300 into byte gives 44, 2 into
			// boolean gives true because any nonzero int counts, and 65 into char gives 'A'.
			if (o.getClass() !=  String.class)
			{
				Number objectNumber = (Number) o;
				if (type == int.class || type == Integer.class) {
					return objectNumber.intValue();
				} else if (type == float.class || type == Float.class) {
					return objectNumber.floatValue();
				} else if (type == boolean.class || type == Boolean.class) {
					return objectNumber.intValue() != 0;
				} else if (type == byte.class || type == Byte.class) {
					return objectNumber.byteValue();
				} else if (type == short.class || type == Short.class) {
					return objectNumber.shortValue();
				} else if (type == long.class || type == Long.class) {
					return objectNumber.longValue();
				} else if (type == double.class || type == Double.class) {
					return objectNumber.doubleValue();
				} else if (type == char.class || type == Character.class) {
					return (char) objectNumber.intValue();
				}
			}

			return ChangeToPrimitiveType(type, (String) o);
		}

	}

	/**
	 * The text must be a JSON object at top level, else the JSONObject constructor throws
	 * JSONException.
	 */
	public static Object Deserialize(Class<?> type, String json)
			throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException, JSONException {

		return Deserialize(type, new JSONObject(json));
	}

	/**
	 * A key with no matching public field makes getField throw and is skipped; inherited public
	 * fields do match. Fields with no key keep their constructor values.
	 */
	private static void DeserializeJsonObject(JSONObject obj, Object object)
			throws IllegalArgumentException, IllegalAccessException,
			InstantiationException, InvocationTargetException,
			NoSuchMethodException, SecurityException {
		Class<?> type = object.getClass();
		for (Iterator<String> iterator = obj.keys(); iterator.hasNext();) {
			String key = iterator.next();
			try {
				Field field = type.getField(key);
				Object obj2 = null;
				try {
					obj2 = ConvertToType(field.getType(), obj.get(key));
				} catch (JSONException e) {
					obj2 = null;
				}
				field.set(object, obj2);
			} catch (NoSuchFieldException e) {
			}
		}
	}

	/**
	 * Identical classes match, and so do a primitive and its wrapper; there is no widening, so
	 * Integer and long do not match.
	 */
	private static boolean isEqualType(Class<?> type1, Class<?> type2) {
		if (type1 == type2)
			return true;
		if ((type1 == int.class || type1 == Integer.class)
				&& (type2 == int.class || type2 == Integer.class))
			return true;
		if ((type1 == float.class || type1 == Float.class)
				&& (type2 == float.class || type2 == Float.class))
			return true;
		if ((type1 == boolean.class || type1 == Boolean.class)
				&& (type2 == boolean.class || type2 == Boolean.class))
			return true;
		if ((type1 == byte.class || type1 == Byte.class)
				&& (type2 == byte.class || type2 == Byte.class))
			return true;
		if ((type1 == short.class || type1 == Short.class)
				&& (type2 == short.class || type2 == Short.class))
			return true;
		if ((type1 == long.class || type1 == Long.class)
				&& (type2 == long.class || type2 == Long.class))
			return true;
		if ((type1 == double.class || type1 == Double.class)
				&& (type2 == double.class || type2 == Double.class))
			return true;
		if ((type1 == char.class || type1 == Character.class)
				&& (type2 == char.class || type2 == Character.class))
			return true;
		return false;
	}
	
	public static Object Deserialize(Class<?> type, Object obj)
			throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {

		return ConvertToType(type, obj);
	}

}
