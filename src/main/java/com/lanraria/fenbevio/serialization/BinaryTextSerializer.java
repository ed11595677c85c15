/*
 * Turns values into bytes by serializing them to text and encoding that text with a fixed charset,
 * and reverses this by decoding with the same charset and deserializing to the stored type.
 */
package com.lanraria.fenbevio.serialization;

import java.lang.reflect.Type;
import java.nio.charset.Charset;

import validation.ArgumentChecks;

public class BinaryTextSerializer<T> implements IBinarySerializer<T>
{

	private final Charset charset;

	private final ITextSerializer textSerializer;

	/**
	 * Kept because the erased T is unknown at run time; the text serializer needs it to build the
	 * result.
	 */
	private final Type typeOfT;

	public BinaryTextSerializer( Charset charset, ITextSerializer textSerializer, Type typeOfT )
	{
		ArgumentChecks.notNull( charset, "charset" );
		ArgumentChecks.notNull( textSerializer, "textSerializer" );
		ArgumentChecks.notNull( typeOfT, "typeOfT" );

		this.charset = charset;
		this.textSerializer = textSerializer;
		this.typeOfT = typeOfT;
	}

	@Override
	public T Deserialize( byte[] bytes ) throws SerializationException
	{
		String value = new String(bytes, charset);
		return textSerializer.Deserialize( value, typeOfT );
	}

	@Override
	public byte[] Serialize( T value )
	{
		String serialized = textSerializer.Serialize( value );
		return serialized.getBytes(charset);
	}

}
