/*
 * Lists the causes a connection attempt can fail with, which ReconnectPolicy maps to retry delays.
 */
package com.lanraria.fenbevio.net.security;

public enum ConnectingFailedReason {
    Unknown,
    NotFound,
    NotAuthorized,
    NotServiced,
    ServiceUnavailable,
    NameResolutionFailure,
    ConnectFailure,
    TrustFailure,
    SecureChannelFailure,
}
