/*
 * Method annotation kept at runtime; RPC reads it by reflection into each method's
 * accessibleUnlicensed flag.
 */
package com.lanraria.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodAccessibleUnlicensed
{

}
