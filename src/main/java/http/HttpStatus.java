package http;

/**
 * The HTTP status codes the WebDAV and web socket code tells apart.
 */
public enum HttpStatus {
    BadRequest(400),
    Unauthorized(401),
    Forbidden(403),
    NotFound(404),
    ServiceUnavailable(503);

    private final int code;

    HttpStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
