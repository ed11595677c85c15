// Stand-in for the team's WebDAV server (the "team root URL" of WebDavHelper): serves a local folder on loopback
// with Basic credentials; HEAD, PROPFIND (depth 0/1), GET with Range, PUT, DELETE and MKCOL.
package com.lanraria.fenbevio.webdav;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TeamFolderServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private final String authorization;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /** "METHOD path [Range]" of every authorized request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public TeamFolderServer(File root, String user, String password) throws IOException {
        this.root = root.getCanonicalFile();
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The root URL, ending with "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"team\"");
                send(exchange, 401, null);
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(method + " " + path + (range != null ? " " + range : ""));
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath())) {
                send(exchange, 403, null);
                return;
            }
            switch (method) {
                case "HEAD":
                    exchange.sendResponseHeaders(file.exists() ? 200 : 404, -1);
                    break;
                case "GET":
                    get(exchange, file, range);
                    break;
                case "PUT":
                    put(exchange, file);
                    break;
                case "DELETE":
                    send(exchange, file.exists() && delete(file) ? 204 : 404, null);
                    break;
                case "MKCOL":
                    send(exchange, file.exists() ? 405 : !file.getParentFile().isDirectory() ? 409 : file.mkdir() ? 201 : 500, null);
                    break;
                case "PROPFIND":
                    propfind(exchange, file, path);
                    break;
                default:
                    send(exchange, 405, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void get(HttpExchange exchange, File file, String range) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, null);
            return;
        }
        long start = 0, end = file.length() - 1;
        int status = 200;
        if (range != null) {
            Matcher m = RANGE.matcher(range);
            if (!m.matches() || Long.parseLong(m.group(1)) >= file.length()) {
                send(exchange, m.matches() ? 416 : 400, null);
                return;
            }
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty())
                end = Math.min(end, Long.parseLong(m.group(2)));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
        }
        long length = end - start + 1;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skip(start);
            byte[] buffer = new byte[8192];
            int n;
            while (length > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length))) > 0) {
                out.write(buffer, 0, n);
                length -= n;
            }
        }
    }

    private static void put(HttpExchange exchange, File file) throws IOException {
        if (file.isDirectory() || !file.getParentFile().isDirectory()) {
            send(exchange, 409, null);
            return;
        }
        boolean existed = file.exists();
        try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        send(exchange, existed ? 204 : 201, null);
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        return file.delete();
    }

    private void propfind(HttpExchange exchange, File file, String path) throws IOException {
        if (!file.exists()) {
            send(exchange, 404, null);
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
        entry(xml, file);
        File[] children = file.listFiles();
        if (children != null && !"0".equals(exchange.getRequestHeaders().getFirst("Depth"))) {
            java.util.Arrays.sort(children);
            for (File child : children)
                entry(xml, child);
        }
        xml.append("</D:multistatus>");
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        send(exchange, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void entry(StringBuilder xml, File file) throws IOException {
        String relative = file.getCanonicalPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
        if (!relative.startsWith("/"))
            relative = "/" + relative;
        if (file.isDirectory() && !relative.endsWith("/"))
            relative += "/";
        String href;
        try {
            href = new URI(null, null, relative, null).toASCIIString().replace("&", "&amp;");
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        xml.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>")
                .append(file.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>")
                .append(file.isFile() ? "<D:getcontentlength>" + file.length() + "</D:getcontentlength>" : "")
                .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }
}
