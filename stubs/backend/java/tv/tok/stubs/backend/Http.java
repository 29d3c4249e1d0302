/*
 * Stand-in for the SDK's HTTP servers (JDK HttpServer on 127.0.0.1): attachment and group photo upload and download, sounds,
 * pictures, avatars from the vCards, ad definitions, user search, and geolocation, analytics, tracking and
 * crash-report endpoints that keep what they receive (Backend.received, key = path).
 */
package tv.tok.stubs.backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class Http {
    static final String[] SOUNDS = {"whistle", "horn"};

    final int port;
    final Set<String> uploadTokens = ConcurrentHashMap.newKeySet();
    /** Ads queued by the operator (Backend.queueAd): id, and whether it is a video. */
    final Map<String, Boolean> ads = new ConcurrentHashMap<>();
    /** Group photo ids issued by jeeves, with the uploaded photo (empty until then). */
    final Map<String, byte[]> groupPhotos = new ConcurrentHashMap<>();
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private final Backend backend;
    private final HttpServer server;

    Http(Backend backend, int port) throws IOException {
        this.backend = backend;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    String base() {
        return "http://127.0.0.1:" + port;
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String query = x.getRequestURI().getQuery();
            byte[] body = x.getRequestBody().readAllBytes();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            if (path.equals("/upload")) {
                upload(x, body);
            } else if (path.startsWith("/files/") && files.containsKey(name)) {
                reply(x, 200, (String) files.get(name)[0], (byte[]) files.get(name)[1]);
            } else if (path.startsWith("/sounds/") && indexOf(SOUNDS, stem) >= 0) {
                reply(x, 200, "audio/wav", wav(indexOf(SOUNDS, stem)));
            } else if (path.startsWith("/pictures/")) {
                reply(x, 200, "image/png", png(stem));
            } else if (path.equals("/groupphoto/") && x.getRequestMethod().equals("POST")) {
                groupPhoto(x, body);
            } else if (path.startsWith("/groupphoto/") && groupPhotos.getOrDefault(stem, new byte[0]).length > 0) {
                reply(x, 200, "image/jpeg", groupPhotos.get(stem));
            } else if (path.startsWith("/avatar/") && backend.privateData.containsKey(name + "@" + Backend.DOMAIN + " vcard")) {
                Matcher m = Pattern.compile("<BINVAL[^>]*>([^<]*)</BINVAL>")
                        .matcher(backend.privateData.get(name + "@" + Backend.DOMAIN + " vcard"));
                if (!m.find())
                    reply(x, 404, "text/plain", new byte[0]);
                else
                    reply(x, 200, "image/jpeg", Base64.getMimeDecoder().decode(m.group(1)));
            } else if (path.equals("/ads") && query != null && ads.containsKey(query.replace("id=", ""))) {
                String id = query.replace("id=", "");
                json(x, "{" + (ads.get(id) ? "\"type\":\"video\",\"adVideoURL\":\"" + base() + "/videos/ad-" + id
                        + ".mp4\",\"adVideoTimeout\":\"30\"" : "\"adImgURL\":\"" + base() + "/pictures/ad-" + id
                        + ".png\",\"adVisualizeFor\":\"5\"") + ",\"adDestinationURL\":\"" + base() + "/pictures/ad-" + id
                        + "-page.png\",\"soundURL\":\"" + base() + "/sounds/" + SOUNDS[0] + ".wav\"}");
            } else if (path.equals("/search")) {
                search(x, new String(body, StandardCharsets.UTF_8));
            } else if (x.getRequestMethod().equals("POST") && (path.equals("/geolocation") || path.equals("/collect")
                    || path.equals("/report") || path.equals("/track"))) {
                backend.keep(path, x.getRemoteAddress().toString(), new String(body, StandardCharsets.UTF_8));
                json(x, "{}");
            } else {
                reply(x, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data with fields token (issued by attachments#token), user and the file part. */
    private void upload(HttpExchange x, byte[] body) throws IOException {
        Map<String, String[]> parts = parts(x, body);
        String token = parts.containsKey("token") ? parts.get("token")[1].trim() : null;
        String user = parts.containsKey("user") ? parts.get("user")[1].trim() : null;
        if (token == null || !uploadTokens.contains(token) || !parts.containsKey("file")) {
            reply(x, 403, "text/plain", new byte[0]);
            return;
        }
        byte[] file = parts.get("file")[1].getBytes(StandardCharsets.ISO_8859_1);
        String fileType = parts.get("file")[0];
        String id = UUID.randomUUID().toString();
        files.put(id, new Object[]{fileType, file});
        backend.keep("/upload", String.valueOf(user), id + " " + fileType + " " + file.length);
        json(x, "{\"url\":\"" + base() + "/files/" + id + "\"}");
    }

    /** multipart/form-data with the photo id issued by jeeves' groupphoto and the composed file; the photo is served back. */
    private void groupPhoto(HttpExchange x, byte[] body) throws IOException {
        Map<String, String[]> parts = parts(x, body);
        String id = parts.containsKey("id") ? parts.get("id")[1].trim() : null;
        if (id == null || !groupPhotos.containsKey(id) || !parts.containsKey("file")) {
            reply(x, 403, "text/plain", new byte[0]);
            return;
        }
        groupPhotos.put(id, parts.get("file")[1].getBytes(StandardCharsets.ISO_8859_1));
        json(x, "{\"image_url\":\"" + base() + "/groupphoto/" + id + ".jpg\"}");
    }

    /** The parts of a multipart/form-data body by name: {content type, content as ISO-8859-1 text}. */
    private static Map<String, String[]> parts(HttpExchange x, byte[] body) {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null ? "" : type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Map<String, String[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String headers = part.substring(0, split);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher ct = Pattern.compile("Content-Type:\\s*(\\S+)", Pattern.CASE_INSENSITIVE).matcher(headers);
            if (name.find())
                parts.put(name.group(1), new String[]{ct.find() ? ct.group(1) : "application/octet-stream",
                        part.substring(split + 4, Math.max(split + 4, part.length() - 2))});
        }
        return parts;
    }

    /** Body {query:{match_phrase_prefix:{_all:"text"}}}: accounts whose name or e-mail starts with text. */
    private void search(HttpExchange x, String body) throws Exception {
        // Only the _all text is read, and only the start of the name, surname, nick or user name
        // is matched. Elasticsearch, whose query and reply shape this follows, would also match
        // the phrase prefix later inside a field, and its hits object also carries total and
        // scores, which this reply leaves out.
        Matcher m = Pattern.compile("_all\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        String q = m.find() ? m.group(1).toLowerCase() : "";
        StringBuilder hits = new StringBuilder();
        for (Backend.Account a : backend.accounts.values()) {
            String name = (a.first + " " + a.last).trim();
            if (q.isEmpty() || !(name.toLowerCase().startsWith(q) || a.last.toLowerCase().startsWith(q)
                    || a.nick.toLowerCase().startsWith(q) || a.username().startsWith(q)))
                continue;
            hits.append(hits.length() == 0 ? "" : ",").append("{\"_id\":\"").append(Jeeves.md5(a.username()))
                    .append("\",\"_source\":{\"name\":\"").append(name.replace("\"", "\\\"")).append("\",\"imageUrl\":\"")
                    .append(base()).append("/avatar/").append(URLEncoder.encode(a.node, "UTF-8")).append("\"}}");
        }
        json(x, "{\"hits\":{\"hits\":[" + hits + "]}}");
    }

    private void json(HttpExchange x, String json) throws IOException {
        reply(x, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int status, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(data);
        }
    }

    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++)
            if (a[i].equals(s))
                return i;
        return -1;
    }

    /** Half a second of an 8 kHz 8-bit mono tone, one pitch per sound. */
    private static byte[] wav(int n) {
        int samples = 4000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        out.writeBytes(le(36 + samples, 4));
        out.writeBytes("WAVEfmt ".getBytes());
        out.writeBytes(le(16, 4));
        out.writeBytes(le(1, 2));
        out.writeBytes(le(1, 2));
        out.writeBytes(le(8000, 4));
        out.writeBytes(le(8000, 4));
        out.writeBytes(le(1, 2));
        out.writeBytes(le(8, 2));
        out.writeBytes("data".getBytes());
        out.writeBytes(le(samples, 4));
        for (int i = 0; i < samples; i++)
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * (440 + 220 * n) * i / 8000)));
        return out.toByteArray();
    }

    private static byte[] le(int v, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++)
            b[i] = (byte) (v >> (8 * i));
        return b;
    }

    /** A plain 64x64 picture whose colour follows its name; the group photo's background is a frame, clear inside. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                if (!name.equals("background") || x < 8 || y < 8 || x >= 56 || y >= 56)
                    img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
