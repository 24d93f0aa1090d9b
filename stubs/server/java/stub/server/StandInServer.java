/*
 * Stands in for the app's servers, on 127.0.0.1 and a free port: the website (angularUrl), the
 * web service at phenixUrl (info, download info, archive files, OJD, DRM blocks, covers), the
 * shop web service (purchase sync and restore), and the document list the web page would hand
 * on. Documents come from a folder of document folders named by issue id (see
 * stubs/sample/101), packed on request with the anDeliveryCore stand-in's Packer; DRM blocks are
 * issued with the issuer's key, which only this server holds.
 *
 * Routes (base = url + appId):
 *   GET  url + "web/..."                       the website: a plain page
 *   GET  base/info                              200
 *   GET  base/documents                         the documents with the page's metadata
 *   POST base/store/<store>/sla/download/get-download-info   file, DRM and OJD URLs, drm_token
 *   GET  base/files/<drm token>/<issue>.dly     the archive, with Content-MD5 (hex)
 *   GET  base/ojd/<drm token>                   counted
 *   POST base/drm                               16 header bytes, then the DRM block
 *   GET  base/covers/<issue>/cover-medium.jpg   the cover
 *   POST base/store/<store>/purchase/google/offer/<offer>, POST base/restore   kept receipts
 */
package stub.server;

import com.elvavia.adeliverycore.stub.DeliveryCore;
import com.elvavia.adeliverycore.stub.Packer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    /** The issuer's Ed25519 private key (PKCS#8); DeliveryCore holds only its public key. */
    private static final String ISSUER_KEY = "MC4CAQAwBQYDK2VwBCIEIHtYMh+E6D2zkiurQD/1QxT57nSVW21JJBHaDEABmQUW";

    /** A receipt the shop web service kept: kind is "purchase" or "restore". */
    public static final class Sync {
        public final String kind;
        public final String store;
        public final String offer;
        public final String receipt;
        public final String issueId;
        public final String token;

        Sync(String kind, String store, String offer, String receipt, String issueId, String token) {
            this.kind = kind;
            this.store = store;
            this.offer = offer;
            this.receipt = receipt;
            this.issueId = issueId;
            this.token = token;
        }

        @Override
        public String toString() {
            return kind + " " + receipt + " (store " + store + ", offer " + offer + ", issue " + issueId + ")";
        }
    }

    /** An archive packed for a download, found by its drm_token. */
    private static final class Download {
        final String issueId;
        final File archive;

        Download(String issueId, File archive) {
            this.issueId = issueId;
            this.archive = archive;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File documentsDir;
    private final File workDir;
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private final List<Sync> synced = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger ojdCount = new AtomicInteger();

    private StandInServer(File documentsDir) throws IOException {
        this.documentsDir = documentsDir;
        workDir = Files.createTempDirectory("standin-server").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static StandInServer start(File documentsDir) throws IOException {
        StandInServer server = new StandInServer(documentsDir);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        File[] files = workDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        workDir.delete();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/": the phenixUrl to set in the app. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The website's address: the angularUrl to set in the app. */
    public String getWebsiteUrl() {
        return getUrl() + "web/";
    }

    /** The receipts synced with the shop web service, in order. */
    public List<Sync> getSyncedPurchases() {
        synchronized (synced) {
            return new ArrayList<>(synced);
        }
    }

    public int getOjdCount() {
        return ojdCount.get();
    }

    /** A DRM block for the archive and the device signature, signed with the issuer's key. */
    public static byte[] issueDrmBlock(File archive, String deviceSignature) throws Exception {
        PrivateKey key = KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(ISSUER_KEY)));
        return DeliveryCore.issueDrmBlock(key, archive, deviceSignature);
    }

    // region Routing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(segment);
                }
            }
            String method = exchange.getRequestMethod();
            if (!path.isEmpty() && path.get(0).equals("web") && method.equals("GET")) {
                String page = "<!DOCTYPE html><html><head><title>Stand-in website</title></head><body>"
                        + "<p>Stand-in website: " + exchange.getRequestURI().getPath() + "</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (path.size() >= 2 && path.get(0).matches("\\d+")) {
                route(exchange, method, path.get(0), path.subList(1, path.size()));
            } else {
                sendError(exchange, 404, "Unknown route");
            }
        } catch (Exception e) {
            try {
                sendError(exchange, 500, e.toString());
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String appId, List<String> path) throws Exception {
        String base = getUrl() + appId;
        String route = method + " " + String.join("/", path);
        if (route.equals("GET info")) {
            sendJson(exchange, 200, new JSONObject().put("app_id", Integer.parseInt(appId))
                    .put("documents", documentIds().size()));
        } else if (route.equals("GET documents")) {
            JSONArray documents = new JSONArray();
            for (String id : documentIds()) {
                documents.put(metadata(base, id));
            }
            sendJson(exchange, 200, documents);
        } else if (route.matches("POST store/[^/]+/sla/download/get-download-info")) {
            downloadInfo(exchange, base);
        } else if (route.matches("GET files/[^/]+/[^/]+\\.dly")) {
            file(exchange, path.get(1), path.get(2));
        } else if (route.matches("GET ojd/[^/]+")) {
            if (downloads.containsKey(path.get(1))) {
                ojdCount.incrementAndGet();
                sendJson(exchange, 200, new JSONObject());
            } else {
                sendError(exchange, 404, "Unknown download");
            }
        } else if (route.equals("POST drm")) {
            drm(exchange);
        } else if (route.matches("GET covers/[^/]+/cover-medium\\.jpg")) {
            File folder = documentFolder(path.get(1));
            File cover = folder == null ? null : new File(folder, "cover.jpg");
            if (cover != null && cover.isFile()) {
                send(exchange, 200, "image/jpeg", Files.readAllBytes(cover.toPath()));
            } else {
                sendError(exchange, 404, "Unknown cover");
            }
        } else if (route.matches("POST store/[^/]+/purchase/google/offer/[^/]+")) {
            shop(exchange, "purchase", path.get(1), path.get(5));
        } else if (route.equals("POST restore")) {
            shop(exchange, "restore", null, null);
        } else {
            sendError(exchange, 404, "Unknown route");
        }
    }

    // endregion

    // region Documents

    /** The ids of the document folders (named by issue id, with an info.properties), in order. */
    private List<String> documentIds() {
        List<String> ids = new ArrayList<>();
        File[] folders = documentsDir.listFiles();
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                if (documentFolder(folder.getName()) != null) {
                    ids.add(folder.getName());
                }
            }
        }
        return ids;
    }

    /** The folder of the document, null if there is none with that id. */
    private File documentFolder(String id) {
        File folder = new File(documentsDir, id);
        return id.matches("\\d+") && new File(folder, "info.properties").isFile() ? folder : null;
    }

    /**
     * The folder's metadata.json with what the server knows added to its issue entry: issue_id,
     * logistic_doc_id and cover_url.
     */
    private JSONObject metadata(String base, String id) throws IOException, JSONException {
        File file = new File(documentFolder(id), "metadata.json");
        JSONObject metadata = file.isFile()
                ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : new JSONObject();
        JSONObject issue = issue(metadata);
        issue.put("issue_id", Integer.parseInt(id));
        issue.put("logistic_doc_id", Integer.parseInt(id));
        issue.put("cover_url", base + "/covers/" + id);
        return metadata;
    }

    /** The issue entry of the metadata: the one in issues_data, else the object itself. */
    private static JSONObject issue(JSONObject metadata) throws JSONException {
        JSONArray issues = metadata.optJSONArray("issues_data");
        return issues != null && issues.length() == 1 ? issues.getJSONObject(0) : metadata;
    }

    // endregion

    // region Download

    private void downloadInfo(HttpExchange exchange, String base) throws Exception {
        JSONObject body = new JSONObject(readBody(exchange));
        if (!"jdly".equals(body.optString("crypt_mode"))) {
            sendError(exchange, 400, "Unknown crypt_mode");
            return;
        }
        JSONObject request = new JSONObject(DeliveryCore.decryptJdly(body.getString("crypt_value")));
        String header = "user".equals(request.optString("mode")) ? "x-user-token" : "x-anonymous-token";
        String token = exchange.getRequestHeaders().getFirst(header);
        if (token == null || token.isEmpty()) {
            sendError(exchange, 401, "Missing " + header);
            return;
        }
        String id = request.has("issue_id") ? request.get("issue_id").toString()
                : request.has("logistic_doc_id") ? request.get("logistic_doc_id").toString() : "";
        File folder = documentFolder(id);
        if (folder == null) {
            sendError(exchange, 404, "Unknown document " + id);
            return;
        }
        String drmToken = UUID.randomUUID().toString();
        File archive = new File(workDir, drmToken + ".dly");
        Packer.pack(folder, archive);
        downloads.put(drmToken, new Download(id, archive));

        JSONObject answer = new JSONObject()
                .put("dwnl_file_url", new JSONArray().put(base + "/files/" + drmToken + "/" + id + ".dly"))
                .put("dwnl_drm_url", new JSONArray().put(base + "/drm"))
                .put("drm_token", drmToken)
                .put("ojd_url", base + "/ojd/" + drmToken);
        JSONObject issue = issue(metadata(base, id));
        if (issue.has("offer_id")) {
            answer.put("offer", new JSONObject().put("offer_id", issue.getInt("offer_id")));
        }
        sendJson(exchange, 200, answer);
    }

    private void file(HttpExchange exchange, String drmToken, String name) throws IOException {
        Download download = downloads.get(drmToken);
        if (download == null || !name.equals(download.issueId + ".dly")) {
            sendError(exchange, 404, "Unknown download");
            return;
        }
        exchange.getResponseHeaders().set("Content-MD5",
                new String(DeliveryCore.fileMd5(download.archive.getPath()), StandardCharsets.UTF_8));
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(download.archive.toPath()));
    }

    /** 16 header bytes ("ADC-DRM." and the block's length), then the block for the device. */
    private void drm(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(readBody(exchange));
        Download download = downloads.get(body.optString("drm_token"));
        if (download == null) {
            sendError(exchange, 403, "Unknown drm_token");
            return;
        }
        JSONObject crypted = body.optJSONObject("crypted_infos");
        if (crypted == null || !"jdly".equals(crypted.optString("cryptMethod"))) {
            sendError(exchange, 400, "Unknown cryptMethod");
            return;
        }
        JSONObject device = new JSONObject(DeliveryCore.decryptJdly(crypted.getString("value")));
        byte[] block = issueDrmBlock(download.archive, device.getString("sgn"));
        ByteBuffer answer = ByteBuffer.allocate(16 + block.length);
        answer.put("ADC-DRM.".getBytes(StandardCharsets.US_ASCII)).putLong(block.length).put(block);
        send(exchange, 200, "application/octet-stream", answer.array());
    }

    // endregion

    // region Shop

    /**
     * Keeps a Google receipt sent with a token: 200 {} when kept, 200 with an error object for a
     * receipt it refuses, code 10424 for a purchase already synced.
     */
    private void shop(HttpExchange exchange, String kind, String store, String offer) throws Exception {
        String token = exchange.getRequestHeaders().getFirst("x-user-token");
        if (token == null) {
            token = exchange.getRequestHeaders().getFirst("x-anonymous-token");
        }
        if (token == null || token.isEmpty()) {
            sendError(exchange, 401, "Missing token");
            return;
        }
        JSONObject body = new JSONObject(readBody(exchange));
        String receipt = body.optString("receipt");
        if (receipt.isEmpty() || !"google".equals(body.optString("receipt_type"))) {
            sendJson(exchange, 200, error(10400, "Invalid receipt"));
            return;
        }
        synchronized (synced) {
            for (Sync sync : synced) {
                if (kind.equals("purchase") && sync.kind.equals("purchase") && sync.receipt.equals(receipt)) {
                    sendJson(exchange, 200, error(10424, "Receipt already synchronized"));
                    return;
                }
            }
            synced.add(new Sync(kind, store, offer, receipt, body.has("issue_id") ? body.get("issue_id").toString() : null, token));
        }
        sendJson(exchange, 200, new JSONObject());
    }

    // endregion

    // region HTTP helpers

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    /** An error answer: the HTTP status, and the same code in the error object. */
    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        try {
            sendJson(exchange, status, error(status, message));
        } catch (JSONException e) {
            send(exchange, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // endregion
}
