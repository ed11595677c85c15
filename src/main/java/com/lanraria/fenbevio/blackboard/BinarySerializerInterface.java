/*
 * Contract for turning objects into byte arrays and back, with overloads that take the expected
 * class so an implementation can check it and choose an encoding.
 */
package com.lanraria.fenbevio.blackboard;

import java.io.IOException;

public interface BinarySerializerInterface {

    Object Deserialize(byte[] value)
            throws IOException, ClassNotFoundException;

    byte[] Serialize(Object value)
            throws IOException;

    Object Deserialize(Class<?> type, byte[] value)
            throws IOException, ClassNotFoundException;

    byte[] Serialize(Class<?> type, Object value)
            throws IOException;
}
