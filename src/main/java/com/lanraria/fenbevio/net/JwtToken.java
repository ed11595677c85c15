package com.lanraria.fenbevio.net;

public class JwtToken {
    /**
     * JSON Web Token.
     * */
    public String Token;

    /**
     * The token of the user logged in for registration; null when there is none.
     */
    public static String Current;

    public JwtToken(String token) {
        Token = token;
    }
}
