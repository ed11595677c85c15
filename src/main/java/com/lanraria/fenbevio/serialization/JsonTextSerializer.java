/*
 * Wraps Gson as a text serializer and hands out two shared instances: one whose JSON names are
 * field names with the first letter lowered, and one that keeps field names as declared. Both
 * register the same custom converters for date-time, duration, byte array and two project types,
 * and Deserialize turns Gson parse errors into the checked SerializationException.
 */
package com.lanraria.fenbevio.serialization;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.lanraria.json.gson.ByteArrayDeserializer;
import com.lanraria.json.gson.ByteArraySerializer;
import com.lanraria.json.gson.DateTimeDeserializer;
import com.lanraria.json.gson.DateTimeSerializer;
import com.lanraria.json.gson.DurationDeserializer;
import com.lanraria.json.gson.DurationSerializer;
import com.lanraria.fenbevio.datasource.BlackboardValueResultDeserializer;
import com.lanraria.fenbevio.jobs.SynchronizeBlackboardCommand;
import com.lanraria.fenbevio.net.jsonrpc.Request;
import com.lanraria.fenbevio.net.jsonrpc.RequestDeserializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class JsonTextSerializer implements ITextSerializer
{
	/**
	 * Created lazily on the first CreateCamelCase call and returned by every later one.
	 */
	private static JsonTextSerializer CamelCase = null;

	private static JsonTextSerializer Default = null;

	protected final Gson gson;

	private JsonTextSerializer( Gson gson )
	{
		this.gson = gson;
	}

	public static JsonTextSerializer CreateCamelCase()
	{
		if ( CamelCase == null )
		{
			CamelCase = new JsonTextSerializer( getCamelCaseGsonBuilder().create() );
		}
		return CamelCase;
	}

	public static JsonTextSerializer CreateDefault()
	{
		if ( Default == null )
		{
			Default = new JsonTextSerializer( getDefaultGsonBuilder().create() );
		}
		return Default;
	}

	/**
	 * Public so callers can add further adapters before create(); each call returns a new builder.
	 */
	public static GsonBuilder getCamelCaseGsonBuilder() {
		GsonBuilder gb = new GsonBuilder()
				.setFieldNamingStrategy( new FieldNamingStrategy() {
					@Override
					public String translateName( Field f )
					{
						// Lowers only the first character: a field LastStepChangeTimeUtc is
						// written as lastStepChangeTimeUtc, and URLPath as uRLPath.
						char[] a = f.getName().toCharArray();
						a[0] = Character.toLowerCase( a[0] );
						return new String(a);
					}
				} );

		// Serializer and deserializer are registered in separate calls, one for each direction of
		// the same type.
		gb.registerTypeAdapter( DateTime.class, new DateTimeDeserializer() );
		gb.registerTypeAdapter( DateTime.class, new DateTimeSerializer() );
		gb.registerTypeAdapter( Duration.class, new DurationDeserializer() );
		gb.registerTypeAdapter( Duration.class, new DurationSerializer() );
		gb.registerTypeAdapter( byte[].class, new ByteArraySerializer() );
		gb.registerTypeAdapter( byte[].class, new ByteArrayDeserializer() );
		gb.registerTypeAdapter( SynchronizeBlackboardCommand.BlackboardValueResult.class, new BlackboardValueResultDeserializer() );
		gb.registerTypeAdapter( Request.class, new RequestDeserializer() );
		return gb;
	}

	/**
	 * Same converters as the camel-case builder but no naming strategy, so JSON names match field
	 * names exactly.
	 */
	public static GsonBuilder getDefaultGsonBuilder()
	{
		GsonBuilder gb = new GsonBuilder();

		gb.registerTypeAdapter( DateTime.class, new DateTimeDeserializer() );
		gb.registerTypeAdapter( DateTime.class, new DateTimeSerializer() );
		gb.registerTypeAdapter( Duration.class, new DurationDeserializer() );
		gb.registerTypeAdapter( Duration.class, new DurationSerializer() );
		gb.registerTypeAdapter( byte[].class, new ByteArraySerializer() );
		gb.registerTypeAdapter( byte[].class, new ByteArrayDeserializer() );
		gb.registerTypeAdapter( SynchronizeBlackboardCommand.BlackboardValueResult.class, new BlackboardValueResultDeserializer() );
		gb.registerTypeAdapter( Request.class, new RequestDeserializer() );
		return gb;
	}

	@Override
	public <T> T Deserialize( String text, Type typeOfT ) throws SerializationException
	{
		// Only JsonParseException and its subclasses are wrapped; other runtime exceptions from
		// Gson or the registered converters pass through unchanged.
		try
		{
		return gson.fromJson( text, typeOfT );
		}
		catch ( JsonParseException ex )
		{
			throw new SerializationException( ex.getMessage(), ex );
		}
	}

	@Override
	public String Serialize( Object value )
	{
		// A null value yields the text null.
		return gson.toJson( value );
	}

}
