/*
 * Carries user login credentials and tokens. Gson reads the Base64 password hash from JSON key
 * hash, and GetPasswordHash decodes it, returning null when it is absent.
 */
package com.lanraria.fenbevio;

import com.google.gson.annotations.SerializedName;

import android.util.Base64;

public class UserLoginData {
    public String Name;
    public String Password;

    @SerializedName("hash")
    public String PasswordHashBase64;

    public String Token; // logon token
    public String JwtToken; //JSON Web Token

    public byte[] GetPasswordHash() {
        if(PasswordHashBase64 == null) {
            return null;
        }
        return Base64.decode(PasswordHashBase64, Base64.DEFAULT);
    }
}
