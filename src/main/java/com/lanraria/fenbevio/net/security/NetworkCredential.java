/*
 * Holds a user name and password and implements ICredentials by returning itself for every URI and
 * auth type. It can also format the pair as an HTTP Basic header value.
 */
package com.lanraria.fenbevio.net.security;

import java.net.URI;

import okhttp3.Credentials;

public class NetworkCredential implements ICredentials
{
    private String name;
    private String password;

    public NetworkCredential(String username, String password) {
        this.name = username;
        this.password = password;
    }

    public String GetUserName()
    {
        return name;
    }

    public String GetPassword()
    {
        return password;
    }

    /**
     * okhttp's Credentials.basic yields "Basic " followed by the Base64 of "name:password".
     */
    public String GetCredentialsString()
    {
        return Credentials.basic(name, password);
    }

    @Override
    public NetworkCredential GetCredential(URI uri, String authType)
    {
        return this;
    }
}
