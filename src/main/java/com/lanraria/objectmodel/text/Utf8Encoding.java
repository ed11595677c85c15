/*
 * Converts between Java strings and boxed UTF-8 byte arrays. getBytes encodes and getString
 * decodes with the same charset, so a string round-trips unchanged.
 */
package com.lanraria.objectmodel.text;

import util.ByteArrays;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;

import java.nio.charset.StandardCharsets;

@RPCInterface(value = "text.utf8Encoding")
public class Utf8Encoding {
    @Inject
    public Utf8Encoding() {
    }

    public Byte[] getBytes(String text) {
        return ByteArrays.box(text.getBytes(StandardCharsets.UTF_8));
    }

    public String getString(Byte[] bytes) {
        return new String(ByteArrays.unbox(bytes), StandardCharsets.UTF_8);
    }
}
