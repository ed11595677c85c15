package com.lanraria.fenbevio.datasource;

import strings.StringUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lanraria.fenbevio.filesync.SyncTask;
import com.lanraria.fenbevio.jobs.FileInfo;
import com.lanraria.fenbevio.jobs.SynchronizeBlackboardCommand;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * Builds a BlackboardValueResult from a JSON object with "key", "expirationTime", "type" and
 * "value". The "type" string picks the Java class used for "value".
 */
public class BlackboardValueResultDeserializer implements JsonDeserializer<SynchronizeBlackboardCommand.BlackboardValueResult> {

    /**
     * Returns null for null, empty or unlisted names, and the caller then drops the value. The
     * integer names map by width: int16 to Short, int32 to Integer, int64 to Long. The array names
     * map to arrays of boxed elements.
     */
    private static Class<?> GetTypeFromStr(final String typeStr) {
        if (StringUtils.IsNullOrEmpty(typeStr)) {
            return null;
        }
        if (StringUtils.AreEqual(typeStr, "boolean")) {
            return Boolean.class;
        } else if (StringUtils.AreEqual(typeStr, "byte")) {
            return Byte.class;
        } else if (StringUtils.AreEqual(typeStr, "int32")) {
            return Integer.class;
        } else if (StringUtils.AreEqual(typeStr, "int64")) {
            return Long.class;
        } else if (StringUtils.AreEqual(typeStr, "int16")) {
            return Short.class;
        } else if (StringUtils.AreEqual(typeStr, "float")) {
            return Float.class;
        } else if (StringUtils.AreEqual(typeStr, "double")) {
            return Double.class;
        } else if (StringUtils.AreEqual(typeStr, "String")) {
            return String.class;
        } else if (StringUtils.AreEqual(typeStr, "boolean[]")) {
            return Boolean[].class;
        } else if (StringUtils.AreEqual(typeStr, "byte[]")) {
            return Byte[].class;
        } else if (StringUtils.AreEqual(typeStr, "int32[]")) {
            return Integer[].class;
        } else if (StringUtils.AreEqual(typeStr, "int64[]")) {
            return Long[].class;
        } else if (StringUtils.AreEqual(typeStr, "int16[]")) {
            return Short[].class;
        } else if (StringUtils.AreEqual(typeStr, "float[]")) {
            return Float[].class;
        } else if (StringUtils.AreEqual(typeStr, "double[]")) {
            return Double[].class;
        } else if (StringUtils.AreEqual(typeStr, "String[]")) {
            return String[].class;
        } else if (StringUtils.AreEqual(typeStr, "SyncTask")) {
            return SyncTask.class;
        } else if (StringUtils.AreEqual(typeStr, "FileInfo")) {
            return FileInfo.class;
        } else if (StringUtils.AreEqual(typeStr, "version")) {
            return String.class;
        } else {
            return null;
        }
    }

    @Override
    public SynchronizeBlackboardCommand.BlackboardValueResult deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        SynchronizeBlackboardCommand.BlackboardValueResult result = new SynchronizeBlackboardCommand.BlackboardValueResult();
        JsonObject jObj = json.getAsJsonObject();
        result.ExpirationTime = context.deserialize(jObj.get("expirationTime"), DateTime.class);
        // "key" is required. If it is absent, get returns null and getAsString throws
        // NullPointerException.
        result.Key = jObj.get("key").getAsString();
        // A missing "value" or "type" is not an error. The entry comes back with a null Type and a
        // null Value.
        if (jObj.get("value") == null || jObj.get("type") == null) {
            result.Type = null;
            result.Value = null;
        } else {
            result.Type =  GetTypeFromStr(jObj.get("type").getAsString());
            // An unknown type name silently discards the value but keeps the key and expiration.
            if (result.Type == null) {
                result.Value = null;
            } else {
                result.Value = context.deserialize(jObj.get("value"), result.Type);
            }
        }
        return result;
    }
}
