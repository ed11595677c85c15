/*
 * Runtime-retained marker for methods; RpcProcessorBase.Process looks for it by reflection to find
 * the methods it may call.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({
                ElementType.METHOD
        })
public @interface RpcCallableMethodAttribute {
}
