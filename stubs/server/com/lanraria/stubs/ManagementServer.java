// Stand-in for the FenbeVio management server ("SrsService") the remote-management client talks to, on loopback
// with a self-signed certificate: wss://HOST:PORT/SrsService/wscp/ (Basic credentials after a 401 challenge, binary
// frames carrying JSON-RPC 2.0) and the HTTPS GETs under /SrsService and /SkoIdentityService. It registers machines
// from the registerMachine parameters, acknowledges what clients send, can send a client "executeJob", and always
// refuses the licence exchange (getSklState): it hands out no licence. As the update server it offers the products it
// is given to every machine (/ClientUpdater/MachineTasks/Android, SHA-256 checksums), serves their files and keeps
// the product states machines report (/ClientUpdater/MachineStates/Products).
package com.lanraria.stubs;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

public class ManagementServer extends Dispatcher {

    private static final Pattern GUID_FILTER = Pattern.compile("tolower\\('([^']*)'\\)\\s*$");

    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> rights = new ConcurrentHashMap<>();
    /** guid -> {token, machineId, machineName, teamName} */
    private final Map<String, JsonObject> machines = new ConcurrentHashMap<>();
    private final List<WebSocket> machineSockets = new CopyOnWriteArrayList<>();
    private final Map<Integer, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();
    /** Every JSON-RPC request received, in order. */
    private final List<JsonObject> calls = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger connections = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    /** The server's StC. blackboard values (keys without "StC."), sent back with every sendBlackboard answer. */
    private final JsonArray blackboard = new JsonArray();
    private volatile String masterPassword;
    /** productName -> the machine task offering it */
    private final Map<String, JsonObject> products = new ConcurrentHashMap<>();
    private final Map<String, byte[]> productFiles = new ConcurrentHashMap<>();
    private final List<JsonObject> productStates = new CopyOnWriteArrayList<>();
    /** jobId -> the executeJob request's job; files a "FileDownload" job fetches with "getFile", by its filename argument */
    private final Map<String, JsonObject> sentJobs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> jobFiles = new ConcurrentHashMap<>();
    private final int intervalInSeconds;
    private final JsonArray performanceCounters = new JsonArray();

    public ManagementServer(int intervalInSeconds) {
        this.intervalInSeconds = intervalInSeconds;
    }

    /** A user who may register machines (wss "user@name") and query the web services. */
    public ManagementServer addUser(String name, String password, int userRights) {
        passwords.put(name, password);
        rights.put(name, userRights);
        return this;
    }

    public void start() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(this);
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.start(InetAddress.getByName("localhost"), 0);
    }

    public void stop() throws IOException {
        dropConnections();
        server.shutdown();
    }

    public String getHost() {
        return server.getHostName();
    }

    public int getPort() {
        return server.getPort();
    }

    /** Writes the app's "FenbeVio" preferences so that the client uses this server. */
    public void pointAppAt(Context context) {
        context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE).edit()
                .putString("host", getHost())
                .putInt("port", getPort())
                .putBoolean("validateServerCertificate", false)
                .commit();
    }

    /** Sets a server blackboard value that clients receive under "StC." + key; type as the client names it ("String", "int32" ...). */
    public ManagementServer putBlackboard(String key, String type, JsonElement value) {
        JsonObject item = new JsonObject();
        item.addProperty("key", key);
        item.addProperty("type", type);
        item.add("value", value);
        item.addProperty("expirationTime", "9999-12-31T23:59:59Z");
        synchronized (blackboard) {
            blackboard.add(item);
        }
        return this;
    }

    /** A performance counter the server asks every machine to sample (getPerformanceDataDefinition). */
    public ManagementServer addPerformanceCounter(String categoryName, String counterName, int queryIntervalInSeconds) {
        JsonObject counter = new JsonObject();
        counter.addProperty("categoryName", categoryName);
        counter.addProperty("counterName", counterName);
        counter.addProperty("queryIntervalInSeconds", queryIntervalInSeconds);
        synchronized (performanceCounters) {
            performanceCounters.add(counter);
        }
        return this;
    }

    /** The team's master password (hash) the server hands to every machine it registers. */
    public ManagementServer setMasterPassword(String masterPassword) {
        this.masterPassword = masterPassword;
        return this;
    }

    public boolean isRegistered(String guid) {
        return guid != null && machines.containsKey(guid);
    }

    /** Number of WebSocket sessions machines have opened so far. */
    public int machineConnections() {
        return connections.get();
    }

    /** Closes every open session, as a server restart would. */
    public void dropConnections() {
        for (WebSocket socket : machineSockets) {
            socket.close(1001, "server restart");
        }
        machineSockets.clear();
    }

    /** Waits for a JSON-RPC request of the method whose text contains the given text; null on timeout. */
    public JsonObject awaitCall(String method, String containing, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (calls) {
            for (int seen = 0; ; ) {
                for (; seen < calls.size(); seen++) {
                    JsonObject call = calls.get(seen);
                    if (method.equals(call.get("method").getAsString()) && call.toString().contains(containing)) {
                        return call;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                calls.wait(left);
            }
        }
    }

    /** Sends "executeJob" about an earlier job (JobResult, JobControl): the request carries that job's id. */
    public CompletableFuture<JsonObject> executeJobFor(String jobId, String command, Map<String, String> arguments) {
        return executeJob(jobId, command, arguments);
    }

    /** A file a "FileDownload" job with this filename gets through "getFile". */
    public ManagementServer addJobFile(String filename, byte[] content) {
        jobFiles.put(filename, content);
        return this;
    }

    /** Number of JSON-RPC requests of the method received so far. */
    public int callCount(String method) {
        synchronized (calls) {
            return (int) calls.stream().filter(call -> method.equals(call.get("method").getAsString())).count();
        }
    }

    /** Sends "executeJob" to the machine connected last; completes with the client's JSON-RPC response. */
    public CompletableFuture<JsonObject> executeJob(String command, Map<String, String> arguments) {
        return executeJob(UUID.randomUUID().toString(), command, arguments);
    }

    private CompletableFuture<JsonObject> executeJob(String jobId, String command, Map<String, String> arguments) {
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        if (machineSockets.isEmpty()) {
            reply.completeExceptionally(new IllegalStateException("no machine connected"));
            return reply;
        }
        int id = ids.incrementAndGet();
        JsonObject job = new JsonObject();
        job.addProperty("command", command);
        JsonObject args = new JsonObject();
        arguments.forEach(args::addProperty);
        job.add("arguments", args);
        job.addProperty("jobId", jobId);
        sentJobs.put(jobId, job);
        JsonArray params = new JsonArray();
        params.add(job);
        JsonObject request = new JsonObject();
        request.addProperty("id", id);
        request.addProperty("method", "executeJob");
        request.add("params", params);
        request.addProperty("jsonrpc", "2.0");
        pending.put(id, reply);
        machineSockets.get(machineSockets.size() - 1).send(ByteString.of(frame(false, "jsonRpc", id, message(id, "executeJob", null), request.toString())));
        return reply;
    }

    /** Registers a machine as registerMachine does; returns its guid and its token (Base64). */
    public String[] addMachine(String displayName) {
        String guid = addMachine(new JsonPrimitive(displayName), "");
        return new String[] { guid, machines.get(guid).get("token").getAsString() };
    }

    private String addMachine(JsonElement displayName, String teamName) {
        byte[] token = new byte[32];
        random.nextBytes(token);
        String guid = UUID.randomUUID().toString();
        JsonObject machine = new JsonObject();
        machine.addProperty("token", Base64.getEncoder().encodeToString(token));
        machine.addProperty("machineId", machines.size() + 1);
        machine.add("machineName", displayName);
        machine.addProperty("teamName", teamName);
        machines.put(guid, machine);
        return guid;
    }

    /** Offers a product version to every machine, as one file with the SHA-256 checksum of the given bytes. */
    public ManagementServer addProduct(String productName, String version, String packageName, byte[] file) throws NoSuchAlgorithmException {
        JsonObject download = new JsonObject();
        download.addProperty("downloadUrl", "/ClientUpdater/Downloads/" + productName);
        download.addProperty("downloadFileName", productName + ".apk");
        download.addProperty("sizeInBytes", file.length);
        download.addProperty("checksum", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(file)));
        download.addProperty("checksumAlgorithm", "Sha256");
        JsonArray downloads = new JsonArray();
        downloads.add(download);
        JsonObject step = new JsonObject();
        step.addProperty("type", "Install");
        JsonArray steps = new JsonArray();
        steps.add(step);
        JsonObject installer = new JsonObject();
        installer.add("steps", steps);
        JsonObject task = new JsonObject();
        task.addProperty("id", UUID.randomUUID().toString());
        task.addProperty("productName", productName);
        task.addProperty("version", version);
        task.addProperty("packageName", packageName);
        task.add("installer", installer);
        task.add("downloads", downloads);
        products.put(productName, task);
        productFiles.put(productName, file);
        return this;
    }

    /** Serves other bytes for the product's file from now on; the offered checksum stays, as when a file is damaged. */
    public void damageProductFile(String productName, byte[] file) {
        productFiles.put(productName, file);
    }

    /** The product states machines reported, in order. */
    public List<JsonObject> productStates() {
        return productStates;
    }

    private MockResponse updater(RecordedRequest request, String path, String[] basic) {
        if (!isMachine(basic)) {
            return challenge();
        }
        if (path.equals("/ClientUpdater/MachineTasks/Android")) {
            JsonObject answer = new JsonObject();
            JsonArray tasks = new JsonArray();
            products.values().forEach(tasks::add);
            answer.add("tasks", tasks);
            return json(answer);
        }
        if (path.equals("/ClientUpdater/MachineStates/Products")) {
            JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject().getAsJsonArray("states")
                    .forEach(state -> productStates.add(state.getAsJsonObject()));
            return new MockResponse();
        }
        byte[] file = productFiles.get(path.replaceFirst("^/ClientUpdater/Downloads/", ""));
        return file == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new okio.Buffer().write(file));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String[] basic = basicCredentials(request.getHeader("Authorization"));
        if (path.startsWith("/ClientUpdater/")) {
            return updater(request, path, basic);
        }
        switch (path) {
            case "/SrsService/wscp/": {
                String user = basic == null ? null : basic[0];
                if (user != null && user.startsWith("machine@") && !machines.containsKey(user.substring(8))) {
                    return new MockResponse().setStatus("HTTP/1.1 404 Machine was not found");
                }
                if (!isUser(basic) && !isMachine(basic)) {
                    return challenge();
                }
                return new MockResponse().withWebSocketUpgrade(new Session(user.startsWith("machine@"), user));
            }
            case "/SrsService/time/utcnow": {
                JsonObject time = new JsonObject();
                time.addProperty("value", now());
                return json(time);
            }
            case "/SkoIdentityService/api/validate-host-name": {
                JsonObject host = new JsonObject();
                host.addProperty("hostName", url.host());
                host.addProperty("port", url.port());
                return json(host);
            }
            case "/SrsService/Users/-1": {
                if (!isUser(basic)) {
                    return challenge();
                }
                JsonObject user = new JsonObject();
                user.addProperty("rights", rights.get(userName(basic[0])));
                return json(user);
            }
            case "/SrsService/Machines": {
                if (!isUser(basic)) {
                    return challenge();
                }
                Matcher filter = GUID_FILTER.matcher(String.valueOf(url.queryParameter("$filter")));
                JsonArray value = new JsonArray();
                for (Map.Entry<String, JsonObject> machine : machines.entrySet()) {
                    if (filter.find(0) && machine.getKey().equalsIgnoreCase(filter.group(1))) {
                        JsonObject item = new JsonObject();
                        item.addProperty("guid", machine.getKey());
                        item.add("name", machine.getValue().get("machineName"));
                        value.add(item);
                    }
                }
                JsonObject result = new JsonObject();
                result.add("value", value);
                return json(result);
            }
            case "/SkoIdentityService/api/teams/current-machine-team": {
                if (!isMachine(basic)) {
                    return challenge();
                }
                JsonObject team = new JsonObject();
                team.add("name", machines.get(basic[0].replaceFirst("^machine@", "")).get("teamName"));
                return json(team);
            }
            case "/SkoIdentityService/api/Users/current-list-by-jwt-token":
                // this stand-in issues no JSON web tokens, so none is accepted
                return new MockResponse().setResponseCode(401);
            case "/SrsService/Countries": {
                JsonArray countries = new JsonArray();
                for (String code : Locale.getISOCountries()) {
                    JsonObject country = new JsonObject();
                    country.addProperty("code", code);
                    country.addProperty("name", new Locale("", code).getDisplayCountry(Locale.ENGLISH));
                    countries.add(country);
                }
                return json(countries);
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private static MockResponse challenge() {
        return new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"SrsService\"");
    }

    private static MockResponse json(JsonElement body) {
        return new MockResponse().addHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static String[] basicCredentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
    }

    private static String userName(String user) {
        return user.startsWith("user@") ? user.substring(5) : user;
    }

    private boolean isUser(String[] basic) {
        return basic != null && basic[1].equals(passwords.get(userName(basic[0])));
    }

    private boolean isMachine(String[] basic) {
        JsonObject machine = basic == null ? null : machines.get(basic[0].replaceFirst("^machine@", ""));
        return machine != null && basic[1].trim().equals(machine.get("token").getAsString());
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private JsonObject handle(JsonObject call, Session session) {
        JsonArray params = call.get("params").isJsonArray() ? call.getAsJsonArray("params") : new JsonArray();
        JsonObject result = new JsonObject();
        switch (call.get("method").getAsString()) {
            case "registerMachine": {
                if (session.machine) {
                    return error("notAuthorized", "a machine cannot register machines");
                }
                String guid = addMachine(params.get(0).getAsJsonObject().get("displayName"), userName(session.principal));
                result = machines.get(guid).deepCopy();
                result.addProperty("guid", guid);
                // no licence file and no licence key: this server grants no licence
                result.addProperty("dta", "");
                result.addProperty("dtb", "");
                result.addProperty("dtc", "");
                if (masterPassword != null) {
                    result.addProperty("ms", Base64.getEncoder().encodeToString(masterPassword.getBytes(StandardCharsets.UTF_8)));
                }
                break;
            }
            case "unregisterMachine": {
                JsonObject machine = machines.get(params.get(0).getAsString());
                if (machine == null || !machine.get("token").getAsString().equals(params.get(1).getAsString().trim())) {
                    return error("itemNotFound", "no such machine");
                }
                machines.remove(params.get(0).getAsString());
                break;
            }
            case "getFile": {
                // params: jobId, offset, length, file size
                JsonObject job = sentJobs.get(params.get(0).getAsString());
                byte[] file = job == null ? null : jobFiles.get(job.getAsJsonObject("arguments").get("filename").getAsString());
                if (file == null) {
                    return error("itemNotFound", "no file for this job");
                }
                int offset = params.get(1).getAsInt();
                result.addProperty("bytes", Base64.getEncoder().encodeToString(
                        java.util.Arrays.copyOfRange(file, offset, Math.min(file.length, offset + params.get(2).getAsInt()))));
                break;
            }
            case "getSklState":
                return error("notAuthorized", "this server grants no licence");
            case "sendBlackboard":
                synchronized (blackboard) {
                    result.addProperty("stcVersion", blackboard.size());
                    result.add("values", blackboard.deepCopy());
                }
                break;
            case "requireJobs":
                result.addProperty("currentTimeUtc", now());
                result.addProperty("intervalInSeconds", intervalInSeconds);
                break;
            // this server asks for the performance counters it was given and no statistic streams
            case "getPerformanceDataDefinition":
                synchronized (performanceCounters) {
                    result.add("definitions", performanceCounters.deepCopy());
                }
                break;
            case "getStatisticDataDefinition":
                result.add("definition", new JsonArray());
                break;
            default:
                result.addProperty("count", params.size() == 1 && params.get(0).isJsonArray() ? params.get(0).getAsJsonArray().size() : params.size());
        }
        JsonObject response = new JsonObject();
        response.add("error", JsonNull.INSTANCE);
        response.add("result", result);
        return response;
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject response = new JsonObject();
        response.add("error", error);
        return response;
    }

    private static String message(int id, String hint, String status) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("hint", hint);
        message.addProperty("creationDate", now());
        if (status != null) {
            message.addProperty("status", status);
        }
        return message.toString();
    }

    /** One frame of net/messaging: header, "target[\naddress]\0", int32 id, the message JSON, one content named "". */
    private static byte[] frame(boolean response, String slot, int id, String message, String content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] target = (slot + "\0").getBytes(StandardCharsets.UTF_8);
        out.write(0x01 | (response ? 0x80 : 0));
        writeLength(out, 0);
        out.write(target.length & 0xFF);
        out.write(target.length >> 8);
        out.write(target, 0, target.length);
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array());
        writeString(out, message);
        int contentStart = out.size();
        writeString(out, "");
        writeString(out, content);
        writeLength(out, contentStart);
        byte[] bytes = out.toByteArray();
        bytes[1] = (byte) bytes.length;
        bytes[2] = (byte) (bytes.length >> 8);
        bytes[3] = (byte) (bytes.length >> 16);
        return bytes;
    }

    private static void writeString(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeLength(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeLength(ByteArrayOutputStream out, int length) {
        out.write(length);
        out.write(length >> 8);
        out.write(length >> 16);
    }

    private static int readLength(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16;
    }

    /** One client session on /SrsService/wscp/. */
    private class Session extends WebSocketListener {
        final boolean machine;
        final String principal;

        Session(boolean machine, String principal) {
            this.machine = machine;
            this.principal = principal;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (machine) {
                machineSockets.add(webSocket);
                connections.incrementAndGet();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            machineSockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            machineSockets.remove(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            byte[] frame = bytes.toByteArray();
            int slotLength = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
            String slot = new String(frame, 6, slotLength - 1, StandardCharsets.UTF_8);
            int offset = 6 + slotLength;
            int id = ByteBuffer.wrap(frame, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            offset += 4;
            JsonObject message = JsonParser.parseString(new String(frame, offset + 3, readLength(frame, offset), StandardCharsets.UTF_8)).getAsJsonObject();
            if ((frame[0] & 0x80) != 0 && message.has("status") && !"ok".equals(message.get("status").getAsString())) {
                // a reply without content (e.g. "busy"): the request completes with the message and its status
                CompletableFuture<JsonObject> reply = pending.remove(id);
                if (reply != null) {
                    reply.complete(message);
                }
                return;
            }
            offset += 3 + readLength(frame, offset);
            offset += 3 + readLength(frame, offset);
            JsonObject content = JsonParser.parseString(new String(frame, offset + 3, readLength(frame, offset), StandardCharsets.UTF_8)).getAsJsonObject();
            if ((frame[0] & 0x80) != 0) {
                CompletableFuture<JsonObject> reply = pending.remove(id);
                if (reply != null) {
                    reply.complete(content);
                }
                return;
            }
            synchronized (calls) {
                calls.add(content);
                calls.notifyAll();
            }
            JsonObject response = handle(content, this);
            response.add("id", content.get("id"));
            webSocket.send(ByteString.of(frame(true, slot, id, message(id, message.has("hint") ? message.get("hint").getAsString() : null, "ok"), response.toString())));
        }
    }
}
