/*
 * Holds a guid and a token as public fields, with a no-argument constructor.
 */
package com.lanraria.fenbevio;

public class UnregistrationInfo {

    public String guid;
    public String token;

    public UnregistrationInfo() {

    }

}
