/*
 * Contract converting any object to text and text to a given type.
 */
package com.lanraria.fenbevio.serialization;

import java.lang.reflect.Type;

public interface ITextSerializer
{
	String Serialize( Object value );

	<T> T Deserialize( String text, Type typeOfT ) throws SerializationException;

}
