package com.lanraria.fenbevio.net;

public class JwtToken {
    /**
     * JSON Web Token.
     * */
    public String Token;

    public JwtToken(String token) {
        Token = token;
    }
}
