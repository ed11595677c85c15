/*
 * Supplies the credential to use for a given URI and authentication type.
 */
package com.lanraria.fenbevio.net.security;

import java.net.URI;

public interface ICredentials {
    NetworkCredential GetCredential(URI uri, String authType);
}
