/*
 * Plain data holder for the master password details returned by Registration.getMasterPassword.
 */
package com.lanraria.objectmodel.fenbeVio;

public class PasswordInfo {
    public byte[] key;
    public byte[] salt;
    public int iterations;
    public String algorithm;
    public String digest;
}
