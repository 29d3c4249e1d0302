/*
 * Parses three shapes of Janus signaling JSON into one flat message holding feed, medium, kind,
 * payload and originating request. Each factory catches JSONException and returns whatever fields
 * were filled before the first missing key, so callers can receive messages with some or all
 * fields null.
 */
package tv.tok.conference.janus;

import org.json.JSONException;
import org.json.JSONObject;

public class JanusMessage
{
    private String feed;
    private String medium;
    private String kind;
    private JSONObject payload;
    private String request;

    public static JanusMessage fromStatus(JSONObject data)
    {
        JanusMessage message = new JanusMessage();
        try
        {
            // Read only to require a status key; its value is discarded, and if it is absent the
            // catch leaves every field null.
            data.getString("status");
            message.feed = data.getString("feed");
            message.medium = data.getString("medium");
            message.kind = "webrtc";
            message.payload = data;
        } catch (JSONException e) {}

        return message;
    }

    public static JanusMessage fromEvent(JSONObject data)
    {
        JanusMessage message = new JanusMessage();
        try
        {
            // Feed and medium come from a nested feed object, while kind is the event name at the
            // top level.
            JSONObject feedData = data.getJSONObject("feed");
            message.feed = feedData.getString("feed");
            message.medium = feedData.getString("medium");
            message.kind = data.getString("event");
            message.payload = data;
        } catch (JSONException e) {}

        return message;
    }

    public static JanusMessage fromResponse(JSONObject data)
    {
        JanusMessage msg = new JanusMessage();
        JSONObject payload = null;
        JSONObject originate = null;
        // Payload defaults to the whole object, so a response without a response key comes back
        // with only payload set.
        msg.payload = data;
        String type = null;
        try
        {
            type = data.getString("response");
        } catch (JSONException e)
        {
            return msg;
        }
        try
        {
            payload = data.getJSONObject("payload");
        } catch (JSONException e) {}
        try
        {
            originate = data.getJSONObject("originating_call");
        } catch (JSONException e) {}

        try {
            // Error responses keep the whole object as payload; other kinds replace it with the
            // nested payload, which is null if that key is absent.
            if (type.equals("error")) {
                msg.kind = "error";
                UnknownError error = new UnknownError();
            } else {
                msg.kind = type;
                msg.payload = payload;
            }
            // Request stays null unless originating_call is present or setRequest is called later.
            if (originate != null) {
                msg.request = originate.getString("request");
            }
        } catch (JSONException e) {}

        return msg;
    }

    public String getFeed()
    {
        return feed;
    }

    public String getMedium()
    {
        return medium;
    }

    public String getKind()
    {
        return kind;
    }

    public JSONObject getPayload()
    {
        return payload;
    }

    public String getRequest()
    {
        return request;
    }

    public void setRequest(String request)
    {
        this.request = request;
    }
}
