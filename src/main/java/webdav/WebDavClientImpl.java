package webdav;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WebDavClient over an OkHttpClient (HttpClientHelper.Create gives it TLS, user agent and the
 * answer to a Basic challenge).
 */
public class WebDavClientImpl implements WebDavClient {

    private static final String DAV = "DAV:";
    private static final String PropfindBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/></D:prop></D:propfind>";

    private final OkHttpClient client;
    private String authorization;

    public WebDavClientImpl(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public void setCredentials(String username, String password, boolean isPreemptive) {
        authorization = isPreemptive ? Credentials.basic(username, password) : null;
    }

    private Response execute(Request.Builder builder, String url) throws IOException {
        builder.url(url);
        if (authorization != null)
            builder.header("Authorization", authorization);
        return client.newCall(builder.build()).execute();
    }

    private static WebDavException failure(Response response, String method, String url) {
        return new WebDavException(method + " " + url + " failed: " + response.code() + " " + response.message(), response.code());
    }

    /**
     * Runs a call whose answer has no content the caller wants; only a 2xx status is accepted.
     */
    private void call(Request.Builder builder, String method, String url) throws IOException {
        try (Response response = execute(builder, url)) {
            if (!response.isSuccessful())
                throw failure(response, method, url);
        }
    }

    @Override
    public boolean exists(String url) throws IOException {
        try (Response response = execute(new Request.Builder().head(), url)) {
            if (response.code() == 404)
                return false;
            if (!response.isSuccessful())
                throw failure(response, "HEAD", url);
            return true;
        }
    }

    @Override
    public List<WebDavResource> list(String url) throws IOException {
        Request.Builder builder = new Request.Builder()
                .method("PROPFIND", RequestBody.create(MediaType.parse("application/xml; charset=utf-8"), PropfindBody))
                .header("Depth", "1");
        byte[] body;
        try (Response response = execute(builder, url)) {
            if (response.code() != 207)
                throw failure(response, "PROPFIND", url);
            body = response.body().bytes();
        }
        return parseMultiStatus(body);
    }

    private static List<WebDavResource> parseMultiStatus(byte[] body) throws IOException {
        List<WebDavResource> resources = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            NodeList responses = document.getElementsByTagNameNS(DAV, "response");
            for (int i = 0; i < responses.getLength(); i++) {
                Element response = (Element) responses.item(i);
                String href = response.getElementsByTagNameNS(DAV, "href").item(0).getTextContent().trim();
                boolean directory = response.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
                resources.add(new WebDavResource(URI.create(href).getPath(), directory));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid PROPFIND answer: " + e.getMessage(), e);
        }
        return resources;
    }

    @Override
    public InputStream get(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().get();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                builder.header(header.getKey(), header.getValue());
        }
        Response response = execute(builder, url);
        if (response.code() != 200 && response.code() != 206) {
            response.close();
            throw failure(response, "GET", url);
        }
        return response.body().byteStream();
    }

    @Override
    public void put(String url, File localFile, String contentType) throws IOException {
        MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        call(new Request.Builder().put(RequestBody.create(mediaType, localFile)), "PUT", url);
    }

    @Override
    public void createDirectory(String url) throws IOException {
        call(new Request.Builder().method("MKCOL", null), "MKCOL", url);
    }

    @Override
    public void delete(String url) throws IOException {
        call(new Request.Builder().delete(), "DELETE", url);
    }
}
