/*
 * Contract converting values of T to bytes and back; decoding may fail.
 */
package com.lanraria.fenbevio.serialization;

public interface IBinarySerializer<T>
{

	byte[] Serialize( T value );

	T Deserialize( byte[] bytes ) throws SerializationException;

}
