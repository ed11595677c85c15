/*
 * Target and address decoded from a packet slot; Address may be null.
 */
package com.lanraria.fenbevio.net.messaging;

public class TargetAddress {
    public String Target;
    public String Address;
}
