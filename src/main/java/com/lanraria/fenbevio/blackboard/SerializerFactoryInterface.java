package com.lanraria.fenbevio.blackboard;

public interface SerializerFactoryInterface {

    BinarySerializerInterface Create();
}
