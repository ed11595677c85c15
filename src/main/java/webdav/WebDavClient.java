package webdav;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The WebDAV calls the file sync and the WebDAV jobs make. A status the call does not expect is a
 * WebDavException.
 */
public interface WebDavClient {

    /**
     * With preemptive set, every request carries the Basic credentials.
     */
    void setCredentials(String username, String password, boolean isPreemptive);

    boolean exists(String url) throws IOException;

    /**
     * The resource itself first, then its direct children (PROPFIND, depth 1).
     */
    List<WebDavResource> list(String url) throws IOException;

    /**
     * The body of a GET (200, or 206 for a Range header); the caller closes it.
     */
    InputStream get(String url, Map<String, String> headers) throws IOException;

    void put(String url, File localFile, String contentType) throws IOException;

    void createDirectory(String url) throws IOException;

    void delete(String url) throws IOException;
}
