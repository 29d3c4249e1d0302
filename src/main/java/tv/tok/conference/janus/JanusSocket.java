/*
 * Manages one WebSocket connection to a signaling server. connect builds the URL with an optional
 * token, and ConnectCallback then installs the socket, the ping timer and the message handlers.
 * Requests go out through sendRequest, which tags each one with a random UUID and keeps the
 * request and its callback in maps keyed by that id. handleMessage later matches a response by id,
 * attaches the original request as originating_call and invokes the callback, while messages that
 * carry an event field go to listener methods by event type. Pings every five seconds track
 * round-trip time, and disconnect stops the timer and closes the socket.
 */
package tv.tok.conference.janus;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.AppConfig;
import com.koushikdutta.async.http.WebSocket;

/**
 * Подключение к WebSocket серверу и отправка/приём сообщений
 */

public class JanusSocket {

    final static String TAG = AppConfig.logTag + ".TOKWebsocket";

    /**
     * Receives everything the server pushes; the payload passed to onFeed, onEvent or onBroadcast
     * is null when the message has no payload object.
     */
    public interface JanusListener {

        void onFeed(JSONObject payload);

        void onEvent(JSONObject payload);
        void onError();
        void onConnected();
        void onClosed();
        void onClosing();
        void onFastAuth(JSONObject response);

        void onBroadcast(JSONObject payload);
        void onDestroyed();

    }
    /**
     * Called at most once per request, when a response with the matching id arrives.
     */
    public interface ResponseCallback {
        void onResponse(JanusMessage response);
    }

    /*
     * Listeners and Callbacks
     */

    JanusListener listener;
    /**
     * Outgoing requests keyed by their generated id, kept until the matching response arrives so
     * the request can be attached to it as originating_call.
     */
    private final HashMap<String,Object> requests = new HashMap<>();
    /**
     * ResponseCallback per request id; an entry exists only when the caller supplied a callback.
     */
    private final HashMap<String,Object> callbacks = new HashMap<>();

    /**
     * Set by ConnectCallback after a successful connect; while it is null, every public request
     * method does nothing.
     */
    WebSocket socket;

    private String serverUrl = "wss://webrtc.example:9031";
    /**
     * Appended by connect as a token query parameter, but only when it is non-empty.
     */
    private String token = "";

    /**
     * Конструктор
     *
     * @param listener объект, принимающий и обрабатывающий данные
     */
    public JanusSocket(JanusListener listener, String serverUrl, String token){
        this.listener = listener;
        this.serverUrl = serverUrl;
        this.token = token;
    }

    // Ping-Pong

    Timer pingTimer;
    /**
     * Consecutive pings judged missed; sendPing calls disconnect once this exceeds 3.
     */
    int missedPings = 0;
    /**
     * Pings awaiting a reply, keyed by id, each map holding its send time under age.
     */
    private final HashMap<String,Object> pingRequests = new HashMap<>();

    /**
     * Looks up the ping by the reply's id and measures the round trip from its age stamp: over
     * 1000 ms counts as a miss, otherwise the count resets. Example: sent at 10000 ms and answered
     * at 11500 ms gives a diff of 1500, so missedPings goes up by one. A reply without an id, or
     * for an unknown id, is ignored.
     */
    private void handlePong(JSONObject msg)
    {
        try {

            String id = msg.getString("id");
            Map request = (Map)pingRequests.get(id);
            pingRequests.remove(id);
            if (request == null) {
                return;
            }
            // sendPing stored age as a boxed Long, so the cast unboxes it.
            long sendStamp = (long)request.get("age");
            long now = System.currentTimeMillis();

            double diff = (now - sendStamp);

            if (diff > 1000) {
                missedPings++;
            } else {
                missedPings = 0;
            }

            // Drops every outstanding ping, so the next sendPing finds the map empty and resets
            // the miss count.
            pingRequests.clear();

        } catch (JSONException ignore) {
        }
    }


    /**
     * Runs on the timer thread every 5 seconds while the socket is open. A ping still unanswered
     * from an earlier tick counts as a miss, and once misses exceed 3 the connection is closed
     * through disconnect.
     */
    final void sendPing(){
        if (socket != null && socket.isOpen()){

            if (missedPings > 3){
                disconnect();
            }

            // A leftover entry means an earlier ping got no reply. Example: with no replies, ticks
            // two to five raise missedPings to 4, and the sixth tick calls disconnect.
            if (pingRequests.size() > 0) {
                missedPings++;
            } else {
                missedPings = 0;
            }

            HashMap<String,Object> data = new HashMap<>();
            data.put("request", "ping");
            String id = UUID.randomUUID().toString();
            data.put("id", id);
            // Send time in milliseconds, read back by handlePong to compute the round trip.
            data.put("age", System.currentTimeMillis());
            pingRequests.put(id, data);

            JSONObject request = new JSONObject(data);
            socket.send(request.toString());

        }
    }

    /**
     * Parses one text frame and routes it. A message with an event field goes to the listener by
     * event type. Otherwise a message with a response field is a reply: ping replies go to
     * handlePong, the fast_auth id goes to onFastAuth, and any other id is matched to its pending
     * request and callback. Malformed JSON, or a response without an id, is printed and dropped.
     */
    void handleMessage(String s) {

        JSONObject jsonObject = null;
        String eventType = null;
        String responseType = null;

        try {
            jsonObject = new JSONObject(s);

            // Either field may be absent, so each lookup swallows its JSONException and leaves the
            // value null.
            try {
                eventType = jsonObject.getString("event");
            } catch (JSONException ignore) {
            }

            try {
                responseType = jsonObject.getString("response");
            } catch (JSONException ignore) {
            }

            // Ивент
            if (eventType != null) {

                JSONObject payload = null;

                try {
                    payload = jsonObject.getJSONObject("payload");
                } catch (JSONException ignore) {
                }



                // Event types other than these four are ignored.
                switch (eventType) {

                    case "feed":
                        if (listener != null) {
                            listener.onFeed(payload);
                        }
                        break;
                    case "webrtc":
                        // For webrtc messages the inner payload's event field is required; without
                        // it the message is dropped before reaching onEvent.
                        eventType = null;

                        if (payload != null) {
                            try {
                                eventType = payload.getString("event");
                            } catch (JSONException ignore) {
                            }
                        }

                        if (eventType == null) {
                            return;
                        }

                        if (listener!= null) {
                            listener.onEvent(payload);
                        }

                        break;

                    case "broadcast":
                        if (listener!= null) {
                            listener.onBroadcast(payload);
                        }
                        break;

                    case "destroyed":
                        if (listener!= null) {
                            listener.onDestroyed();
                        }
                        break;

                }

            } else if (responseType != null) {

                // Ping replies are checked first because they are tracked in pingRequests, not in
                // requests.
                if (responseType.equals("ping")){
                    handlePong(jsonObject);
                    return;
                }

                String id = jsonObject.getString("id");

                // The fast_auth reply uses a fixed id rather than a generated UUID, so it skips
                // the request maps and goes straight to the listener.
                if (id.equals("fast_auth")){
                    if (listener!= null) {
                        listener.onFastAuth(jsonObject);
                    }
                    return;
                }

                // искать реквест в очереди реквестов
                Map originatingMessage = (Map)requests.get(id);
                // удаляем оригинальный реквест из очереди
                requests.remove(id);

                // Both maps lose this id before the callback runs, so a duplicate response finds
                // neither entry and does nothing.
                ResponseCallback callback = (ResponseCallback)callbacks.get(id);
                // удаляем обработчик ответа на реквест из очереди
                callbacks.remove(id);

                if (originatingMessage != null) {
                    // The original request map, id included, is attached so the callback can see
                    // which request this answers.
                    jsonObject.put("originating_call", new JSONObject(originatingMessage));
                }

                if (callback!= null) {
                    callback.onResponse(JanusMessage.fromResponse(jsonObject));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes a fresh UUID into the caller's map as its id and registers the request and callback
     * before sending, so even a very fast reply can be matched.
     */
    private void sendRequest(HashMap<String, Object> data, ResponseCallback callback){
        String id = UUID.randomUUID().toString();
        data.put("id", id);
        requests.put(id, data);

        if (callback != null) {
            callbacks.put(id, callback);
        }

        if (socket != null) {

            JSONObject request = new JSONObject(data);

            socket.send(request.toString());
        }
    }


    public void setListener(JanusListener listener) {
        this.listener = listener;
    }

    /**
     * Подключение к серверу
     */
    public void connect(){

        // Example: a token of abc turns the server URL into that URL followed by ?token=abc, while
        // an empty token leaves it unchanged.
        String url = this.serverUrl;
        if (token.length()>0){
            url += "?token=" + token;
        }

        // Connects asynchronously with the shared default client and the toktv-janus-protocol
        // subprotocol; the outcome arrives in ConnectCallback, not here.
        com.koushikdutta.async.http.AsyncHttpClient.getDefaultInstance().websocket(url, "toktv-janus-protocol", new ConnectCallback(this));

    }

    /**
     * Отключение от сервера
     */
    public void disconnect(){
        // Cancelling first keeps PingTask from firing against a socket that is being closed;
        // nulling makes a repeated call skip this step.
        if (pingTimer != null){
            pingTimer.cancel();
            pingTimer = null;
        }

        if (socket != null) {
            // onClosing is reported only when a socket exists, just before close; CloseCallback
            // reports onClosed afterwards.
            if (listener!= null) {
                listener.onClosing();
            }
            socket.close();
        }
    }

    /*
     * JANUS METHODS
     */


    public void openSession(ResponseCallback callback){

        if (this.socket != null) {
            // ничего не отправляет
        }
    }

    /**
     * Each request method from here on builds a map with the request name and, for most of them, a
     * nested payload map, and sends nothing while no socket is connected.
     */
    public void logout(ResponseCallback callback){

        if (this.socket != null) {

            HashMap<String, Object> data = new HashMap<>();
            data.put("request", "logout");

            sendRequest(data, callback);

        }
    }

    /**
     * jsep and payload are nested maps that sendRequest turns into JSON along with the outer
     * request.
     */
    public void publish(String medium, HashMap<String, Object> jsep, ResponseCallback callback){
        if (this.socket != null) {

            HashMap<String,Object> payload = new HashMap<>();
            payload.put("medium", medium);
            payload.put("jsep", jsep);

            HashMap<String, Object> data = new HashMap<>();
            data.put("request", "publish");
            data.put("payload", payload);

            sendRequest(data, callback);
        }
    }

    public void subscribe(String feed, String medium, ResponseCallback callback){
        if (this.socket != null) {

            HashMap<String,Object> payload = new HashMap<>();
            payload.put("medium", medium);
            payload.put("feed", feed);

            HashMap<String, Object> data = new HashMap<>();
            data.put("request", "subscribe");
            data.put("payload", payload);

            sendRequest(data, callback);
        }
    }

    /**
     * feed is optional for stop, start and trickle; a null feed leaves the key out of the payload.
     */
    public void stop(String feed, String medium, ResponseCallback callback){
        if (this.socket != null) {

            HashMap<String,Object> payload = new HashMap<>();
            payload.put("medium", medium);
            if (feed != null) {
                payload.put("feed", feed);
            }

            HashMap<String, Object> data = new HashMap<>();
            data.put("request", "stop");
            data.put("payload", payload);

            sendRequest(data, callback);
        }
    }

    public void start(String feed, String medium, HashMap<String, Object> jsep, ResponseCallback callback){
        if (this.socket != null) {

            HashMap<String,Object> payload = new HashMap<>();
            payload.put("medium", medium);
            payload.put("jsep", jsep);

            if (feed != null) {
                payload.put("feed", feed);
            }

            HashMap<String, Object> data = new HashMap<>();
            data.put("request", "start");
            data.put("payload", payload);

            sendRequest(data, callback);
        }
    }

    public void trickle(String feed, String medium, HashMap<String, Object> candidate, ResponseCallback callback){
        if (this.socket != null) {

            HashMap<String,Object> payload = new HashMap<>();
            payload.put("medium", medium);
            payload.put("candidate", candidate);

            if (feed != null) {
                payload.put("feed", feed);
            }

            HashMap<String, Object> data = new HashMap<>();
            data.put("request", "trickle");
            data.put("payload", payload);

            sendRequest(data, callback);
        }
    }

    /**
     * Sent without a callback, so no entry goes into callbacks, though the request itself stays in
     * requests until a response with its id arrives.
     */
    public void broadcast(HashMap<String, Object> payload){
        if (this.socket != null) {

            HashMap<String, Object> data = new HashMap<>();
            data.put("request", "broadcast");
            data.put("payload", payload);

            sendRequest(data, null);
        }
    }

}
