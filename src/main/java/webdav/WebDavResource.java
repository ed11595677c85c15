package webdav;

/**
 * One entry of a PROPFIND listing; the path is the server path, decoded.
 */
public class WebDavResource {

    private final String path;
    private final boolean directory;

    public WebDavResource(String path, boolean directory) {
        this.path = path;
        this.directory = directory;
    }

    public String getPath() {
        return path;
    }

    /**
     * The last path segment, without a trailing slash.
     */
    public String getName() {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public boolean isDirectory() {
        return directory;
    }
}
