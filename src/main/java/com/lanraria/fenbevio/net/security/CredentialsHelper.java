/*
 * Builds NetworkCredential objects whose user name starts with a kind prefix such as "user@" or
 * "machine@" ahead of the identifier. One user name and password pair can thus stand for a user,
 * machine, service, token, JWT or password-hash login. Byte hashes are sent as Base64 text in the
 * password.
 */
package com.lanraria.fenbevio.net.security;

import android.util.Base64;

import com.lanraria.fenbevio.net.JwtToken;

public class CredentialsHelper {
    private static final String UserPrefix = "user@";
    private static final String MachinePrefix = "machine@";
    private static final String ServicePrefix = "service@";
    private static final String UserTokenPrefix = "user_token@";
    private static final String UserPwHashPrefix = "user_pw_hash@";
    private static final String UserJwtToken = "user_jwt_token@";

    /**
     * A machine "m1" gets the user name "machine@m1" and the encoded hash as its password.
     */
    public static ICredentials CreateMachineNetworkCredentials(String machineIdentifier, byte[] hash)
    {
        // With Base64.DEFAULT the encoded hash ends with a newline.
        return new NetworkCredential(MachinePrefix + machineIdentifier, Base64.encodeToString(hash, Base64.DEFAULT));
    }

    public static ICredentials CreateNetworkCredentials(String username, String password)
    {
        return new NetworkCredential(UserPrefix + username, password);
    }

    public static ICredentials CreateServiceNetworkCredentials(String serviceId, String secret) {
        return new NetworkCredential(ServicePrefix +serviceId, secret);
    }

    /**
     * Token logins put the token in the user name and leave the password empty.
     */
    public static ICredentials CreateNetworkCredentials(String token)
    {
        return new NetworkCredential(UserTokenPrefix +token, "");
    }

    /**
     * The JWT's Token string becomes the password, so a null jwtToken throws NullPointerException.
     */
    public static ICredentials CreateNetworkCredentials(String userName, JwtToken jwtToken) {
        return new NetworkCredential(UserJwtToken +userName, jwtToken.Token);
    }

    public static ICredentials CreateNetworkCredentials(String username, byte[] hash)
    {
        // Uses the same Base64.DEFAULT encoding as the machine hash.
        return new NetworkCredential(UserPwHashPrefix + username, Base64.encodeToString(hash, Base64.DEFAULT));
    }
}
