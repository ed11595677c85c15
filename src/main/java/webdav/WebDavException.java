package webdav;

import java.io.IOException;

/**
 * The server answered a WebDAV call with an unexpected HTTP status.
 */
public class WebDavException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public WebDavException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
