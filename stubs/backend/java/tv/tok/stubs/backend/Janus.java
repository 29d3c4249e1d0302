/*
 * Stand-in for the media gateway's signalling: a small TLS websocket server (RFC 6455, text frames, sub-protocol
 * toktv-janus-protocol) that admits the tokens jeeves hands out and answers publish/subscribe/start/trickle/stop/
 * broadcast/ping/logout, announcing feeds to the others in the room. No media flows; SDP answers echo the offers.
 * Requests are kept in Backend.received under "janus" as "user request medium".
 */
package tv.tok.stubs.backend;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocket;

class Janus {
    final int port;
    /** token -> {channel, user bare JID} */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final Backend backend;

    private final class Peer {
        final String channel, id;
        final OutputStream out;
        final Map<String, String> offers = new ConcurrentHashMap<>();

        Peer(String channel, String id, OutputStream out) {
            this.channel = channel;
            this.id = id;
            this.out = out;
        }
    }

    Janus(Backend backend, int port) throws IOException {
        this.backend = backend;
        server = backend.ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // AndroidAsync's TLS client stalls when a JDK engine resumes a TLS 1.3 session: offer 1.2
        ((SSLServerSocket) server).setEnabledProtocols(new String[]{"TLSv1.2"});
        this.port = server.getLocalPort();
        Thread t = new Thread(() -> {
            while (!server.isClosed())
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "janus-stand-in").start();
                } catch (IOException ignored) {
                }
        }, "janus-stand-in-accept");
        t.setDaemon(true);
        t.start();
    }

    String admit(String channel, String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new String[]{channel, user});
        return token;
    }

    void revoke(String token) {
        if (token != null)
            tokens.remove(token);
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        Peer peer = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            BufferedReader head = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String line = head.readLine(), key = null;
            String token = line.replaceAll(".*[?&]token=([^& ]*).*", "$1");
            while ((line = head.readLine()) != null && !line.isEmpty())
                if (line.toLowerCase().startsWith("sec-websocket-key:"))
                    key = line.substring(18).trim();
            OutputStream out = s.getOutputStream();
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\nSec-WebSocket-Protocol: toktv-janus-protocol\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            String[] admitted = tokens.get(token);
            if (admitted == null) {
                send(out, "{\"response\":\"error\",\"id\":\"fast_auth\",\"payload\":{\"reason\":\"invalid token\"}}");
                return;
            }
            String user = admitted[1];
            peer = new Peer(admitted[0], user.substring(0, user.indexOf('@')), out);
            peers.add(peer);
            send(out, "{\"response\":\"login\",\"id\":\"fast_auth\",\"payload\":{\"session\":" + Json.quote(peer.id) + "}}");
            for (String text; (text = read(in, out)) != null; )
                if (!request(peer, Json.parse(text)))
                    break;
        } catch (Exception ignored) {
        } finally {
            if (peer != null) {
                peers.remove(peer);
                for (String medium : peer.offers.keySet())
                    feed(peer, medium, "gone");
            }
        }
    }

    /** Handles one request; false when the session ends. */
    @SuppressWarnings("unchecked")
    private boolean request(Peer peer, Map<String, Object> req) throws IOException {
        String kind = String.valueOf(req.get("request"));
        Map<String, Object> payload = req.get("payload") instanceof Map ? (Map<String, Object>) req.get("payload")
                : new LinkedHashMap<>();
        String medium = String.valueOf(payload.get("medium"));
        Map<String, Object> jsep = payload.get("jsep") instanceof Map ? (Map<String, Object>) payload.get("jsep") : null;
        backend.keep("janus", peer.id, kind + " " + medium);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("response", kind);
        reply.put("id", req.get("id"));
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (kind) {
            case "publish":
                peer.offers.put(medium, String.valueOf(jsep == null ? "" : jsep.get("sdp")));
                answer.put("type", "answer");
                answer.put("sdp", peer.offers.get(medium).replace("a=setup:actpass", "a=setup:active")
                        .replace("a=sendrecv", "a=recvonly").replace("a=sendonly", "a=recvonly"));
                reply.put("payload", Map.of("jsep", answer));
                send(peer.out, Json.write(reply));
                feed(peer, medium, "new");
                for (Peer other : peers)
                    if (other != peer && other.channel.equals(peer.channel))
                        for (String m : other.offers.keySet())
                            send(peer.out, feedEvent(other.id, m, "new"));
                return true;
            case "subscribe":
                for (Peer other : peers)
                    if (other.channel.equals(peer.channel) && other.id.equals(payload.get("feed"))
                            && other.offers.containsKey(medium)) {
                        answer.put("type", "offer");
                        answer.put("sdp", other.offers.get(medium).replace("a=sendrecv", "a=sendonly"));
                        reply.put("payload", Map.of("jsep", answer));
                        send(peer.out, Json.write(reply));
                        return true;
                    }
                reply.put("response", "error");
                reply.put("payload", Map.of("reason", "no such feed"));
                send(peer.out, Json.write(reply));
                return true;
            case "stop":
                if (payload.get("feed") == null && peer.offers.remove(medium) != null)
                    feed(peer, medium, "gone");
                send(peer.out, Json.write(reply));
                return true;
            case "broadcast":
                send(peer.out, Json.write(reply));
                for (Peer other : peers)
                    if (other.channel.equals(peer.channel))
                        send(other.out, Json.write(Map.of("event", "broadcast", "payload", payload)));
                return true;
            case "logout":
                send(peer.out, Json.write(reply));
                return false;
            default:
                send(peer.out, Json.write(reply));
                return true;
        }
    }

    private void feed(Peer from, String medium, String event) {
        for (Peer other : peers)
            if (other != from && other.channel.equals(from.channel))
                send(other.out, feedEvent(from.id, medium, event));
    }

    private static String feedEvent(String id, String medium, String event) {
        return Json.write(Map.of("event", "feed", "payload", Map.of("event", event, "feed", Map.of("feed", id, "medium", medium))));
    }

    private static void send(OutputStream out, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            try {
                out.write(0x81);
                if (data.length < 126) {
                    out.write(data.length);
                } else if (data.length < 65536) {
                    out.write(126);
                    out.write(data.length >> 8);
                    out.write(data.length);
                } else {
                    out.write(127);
                    for (int i = 7; i >= 0; i--)
                        out.write(i > 3 ? 0 : data.length >> (8 * i));
                }
                out.write(data);
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    /** Next text message; null on close. Answers pings. */
    private static String read(DataInputStream in, OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();
        while (true) {
            int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
            long len = b1 & 0x7f;
            if (len == 126)
                len = in.readUnsignedShort();
            else if (len == 127)
                len = in.readLong();
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0)
                in.readFully(mask);
            byte[] data = new byte[(int) len];
            in.readFully(data);
            for (int i = 0; i < data.length; i++)
                data[i] ^= mask[i % 4];
            int op = b0 & 0x0f;
            if (op == 8) {
                synchronized (out) {
                    out.write(new byte[]{(byte) 0x88, 0});
                }
                return null;
            } else if (op == 9) {
                synchronized (out) {
                    out.write(0x8a);
                    out.write(data.length);
                    out.write(data);
                }
            } else if (op <= 2) {
                text.append(new String(data, StandardCharsets.UTF_8));
                if ((b0 & 0x80) != 0)
                    return text.toString();
            }
        }
    }

    /** Just enough JSON for the signalling messages. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parse(String s) {
            return (Map<String, Object>) new Json(s).value();
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                for (skip(); s.charAt(i) != '}'; skip()) {
                    String k = (String) value();
                    skip();
                    i++;
                    m.put(k, value());
                    skip();
                    if (s.charAt(i) == ',')
                        i++;
                }
                i++;
                return m;
            } else if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                for (skip(); s.charAt(i) != ']'; skip()) {
                    l.add(value());
                    skip();
                    if (s.charAt(i) == ',')
                        i++;
                }
                i++;
                return l;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0)
                i++;
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word)
                    : (Object) Double.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }

        static String quote(String v) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : v.toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }

        @SuppressWarnings("unchecked")
        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                    b.append(b.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(write(e.getValue()));
                return b.append('}').toString();
            } else if (v instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object o : (List<Object>) v)
                    b.append(b.length() > 1 ? "," : "").append(write(o));
                return b.append(']').toString();
            } else if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
                return String.valueOf(((Double) v).longValue());
            }
            return v == null ? "null" : v instanceof String ? quote((String) v) : String.valueOf(v);
        }
    }
}
