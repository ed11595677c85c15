/*
 * Carries a message's security context, its address and a caller-supplied object of any type.
 */
package com.lanraria.fenbevio.net.security;

public class MessageContext {
    public SecurityContext Context;
    public String MessageAddress;
    public Object CustomObject;
}
