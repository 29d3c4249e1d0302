/*
 * Stand-in for the jeeves service (jeeves.<xmpp domain>): answers the SDK's toktv:protocol:* requests from
 * the stand-in's own state and the request. Nothing is e-mailed or pushed; requests are kept in Backend.received.
 */
package tv.tok.stubs.backend;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.vysper.xml.fragment.Renderer;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.Roster;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.stanza.Stanza;

import static tv.tok.stubs.backend.Backend.esc;

class Jeeves extends DefaultModule implements Component {
    static final String SUBDOMAIN = "jeeves";
    static final String P = "toktv:protocol:";
    static final String[][] NOTIFICATIONS = {{"messages", "New messages"}, {"calls", "Incoming calls"},
            {"friends", "Friend requests"}};

    private final Backend backend;
    private ServerRuntimeContext ctx;
    /** Third-party tokens by "user service". */
    final Map<String, String> tpTokens = new ConcurrentHashMap<>();
    final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, String> capabilities = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> notifications = new ConcurrentHashMap<>();
    /** What the operator queued (Backend.queueAd, queueMessage) and jeeves has not sent yet, by user (bare JID). */
    final Map<String, Queue<String>> ads = new ConcurrentHashMap<>(), messages = new ConcurrentHashMap<>();

    static final class Room {
        final String node, channel, owner;
        final Map<String, String> janusTokens = new LinkedHashMap<>();

        Room(String node, String channel, String owner) {
            this.node = node;
            this.channel = channel;
            this.owner = owner;
        }
    }

    static final class Fault extends Exception {
        final String type, condition;

        Fault(String type, String condition) {
            super(condition);
            this.type = type;
            this.condition = condition;
        }
    }

    Jeeves(Backend backend) {
        this.backend = backend;
    }

    public String getName() {
        return "jeeves stand-in";
    }

    public String getVersion() {
        return "1";
    }

    public String getSubdomain() {
        return SUBDOMAIN;
    }

    @Override
    public void initialize(ServerRuntimeContext ctx) {
        super.initialize(ctx);
        this.ctx = ctx;
    }

    public StanzaProcessor getStanzaProcessor() {
        return new StanzaProcessor() {
            public void processStanza(ServerRuntimeContext c, SessionContext session, Stanza stanza, SessionStateHolder h) {
                String type = stanza.getAttributeValue("type");
                if (!"iq".equals(stanza.getName()) || !("get".equals(type) || "set".equals(type)) || stanza.getFrom() == null)
                    return;
                XMLElement q = stanza.getFirstInnerElement();
                Entity user = stanza.getFrom().getBareJID();
                String head = "<iq from='" + SUBDOMAIN + "." + Backend.DOMAIN + "' id='" + esc(stanza.getAttributeValue("id"))
                        + "' to='" + esc(stanza.getFrom().getFullQualifiedName());
                String ns = q.getNamespaceURI();
                String reply;
                try {
                    reply = head + "' type='result'><query xmlns='" + esc(ns) + "'>" + handle(ns, type, q, user) + "</query></iq>";
                } catch (Fault f) {
                    reply = head + "' type='error'>" + new Renderer(q).getComplete() + "<error type='" + f.type + "'>"
                            + f.condition + "</error></iq>";
                } catch (Exception e) {
                    reply = head + "' type='error'><error type='wait'><internal-server-error "
                            + "xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>";
                }
                backend.send(Backend.stanza(reply));
            }

            public void processTLSEstablished(SessionContext session, SessionStateHolder h) {
            }
        };
    }

    private static Fault error(String type, String condition) {
        return new Fault(type, "<" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>");
    }

    private String handle(String ns, String type, XMLElement q, Entity user) throws Exception {
        String me = user.getFullQualifiedName();
        backend.keep(ns, me, new Renderer(q).getComplete());
        XMLElement u = q.getInnerElementsNamed("user").isEmpty() ? null : q.getInnerElementsNamed("user").get(0);
        Backend.Account mine = user.getDomain().equals(Backend.DOMAIN) ? backend.accounts.get(String.valueOf(user.getNode())) : null;
        switch (ns.startsWith(P + "log#advertising#") ? P + "log#advertising#" : ns) {
            case P + "login#message": {
                for (XMLElement client : q.getInnerElementsNamed("client"))
                    for (XMLElement caps : client.getInnerElementsNamed("capabilities")) {
                        StringBuilder b = new StringBuilder();
                        for (XMLElement cap : caps.getInnerElementsNamed("capability"))
                            b.append("<capability name='").append(esc(cap.getAttributeValue("name"))).append("'/>");
                        capabilities.put(me, b.toString());
                    }
                sendAds(me);
                String http = backend.http.base();
                return "<config><notifications value='on'/><groupchat value='on'/><usersearch serverURL='" + http
                        + "/search'/><geolocation serverURL='" + http + "/geolocation'/><ntp enabled='" + backend.ntp
                        + "' host='127.0.0.1' port='" + backend.sntp.port + "'/></config>"
                        + "<groupphoto backgroundUrl='" + http + "/pictures/background.png' preview='true' previewSound='false'/>"
                        + backend.channels.list(me) + serverMessage(me);
            }
            case P + "registration#email": {
                String email = u.getAttributeValue("email").trim().toLowerCase();
                for (Backend.Account a : backend.accounts.values())
                    if (email.equals(a.email))
                        throw error("cancel", "conflict");
                Backend.Account a = backend.createAccount(Backend.escapeNode(email));
                a.email = email;
                a.first = nz(u.getAttributeValue("firstname"));
                a.last = nz(u.getAttributeValue("lastname"));
                return credentials(a);
            }
            case P + "facebook#registration": {
                String id = facebookId(u.getAttributeValue("facebookaccesstoken"));
                for (Backend.Account a : backend.accounts.values())
                    if (id.equals(a.facebookId))
                        return credentials(a);
                Backend.Account a = backend.createAccount("fb_" + id);
                a.facebookId = id;
                return credentials(a);
            }
            case P + "facebook#link":
                if (mine == null)
                    throw error("auth", "not-authorized");
                mine.facebookId = facebookId(u.getAttributeValue("facebookaccesstoken"));
                return "";
            case P + "registration#accesstoken": {
                String token = nz(u.getAttributeValue("accesstoken"));
                if (token.isEmpty())
                    throw error("modify", "bad-request");
                for (Backend.Account a : backend.accounts.values())
                    if (token.equals(a.accessToken))
                        return credentials(a);
                Backend.Account a = backend.createAccount("at_" + md5(token).substring(0, 12));
                a.accessToken = token;
                return credentials(a);
            }
            case P + "password#reset": {
                Entity jid = EntityImpl.parse(u.getAttributeValue("jid"));
                if (!backend.accounts.containsKey(String.valueOf(jid.getNode())))
                    throw error("cancel", "item-not-found");
                return "";
            }
            case P + "tpaccesstoken#retrieve": {
                String token = UUID.randomUUID().toString();
                tpTokens.put(me + " " + nz(q.getAttributeValue("service")), token);
                return "<access-token value='" + token + "' exp='" + (System.currentTimeMillis() / 1000 + 3600) + "'/>";
            }
            case P + "tpaccesstoken#revoke":
                tpTokens.remove(me + " " + nz(q.getAttributeValue("service")));
                return "";
            case P + "extroster": {
                RosterManager rosters = (RosterManager) ctx.getStorageProvider(RosterManager.class);
                Roster roster = rosters.retrieve(user);
                StringBuilder b = new StringBuilder();
                if (q.getInnerElementsNamed("item").isEmpty()) {
                    for (RosterItem item : roster)
                        b.append(item(item.getJid(), friendship(item)));
                } else {
                    XMLElement i = q.getInnerElementsNamed("item").get(0);
                    Entity jid = EntityImpl.parse(i.getAttributeValue("jid")).getBareJID();
                    RosterItem item = roster.getEntry(jid);
                    if (!backend.accounts.containsKey(String.valueOf(jid.getNode())))
                        throw error("cancel", "item-not-found");
                    // a friend request: the server subscribes on the user's behalf
                    if ("true".equals(i.getAttributeValue("subscribe")) && (item == null || !item.hasTo())) {
                        item = new RosterItem(jid, item == null ? SubscriptionType.NONE : item.getSubscriptionType(),
                                AskSubscriptionType.ASK_SUBSCRIBE);
                        rosters.addContact(user, item);
                        backend.send(Backend.stanza("<presence from='" + esc(me) + "' to='" + esc(jid.getFullQualifiedName())
                                + "' type='subscribe'/>"));
                    }
                    b.append(item(jid, friendship(item)));
                }
                return b.toString();
            }
            case P + "extroster#profile": {
                if (mine == null)
                    throw error("auth", "not-authorized");
                XMLElement name = q.getInnerElementsNamed("name").get(0);
                String nick = name.getAttributeValue("nick");
                for (Backend.Account a : backend.accounts.values())
                    if (nick != null && a != mine && nick.equalsIgnoreCase(a.nick))
                        throw new Fault("cancel", "<conflict xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><conflict xmlns='"
                                + ns + "'><name nick='" + esc(nick) + "'/></conflict>");
                if (name.getAttributeValue("first") != null)
                    mine.first = name.getAttributeValue("first");
                if (name.getAttributeValue("last") != null)
                    mine.last = name.getAttributeValue("last");
                if (nick != null)
                    mine.nick = nick;
                return "";
            }
            case P + "search#hash": {
                String hash = nz(u.getAttributeValue("hash"));
                for (Backend.Account a : backend.accounts.values())
                    if (hash.equalsIgnoreCase(md5(a.username())))
                        return "<user email='" + esc(a.email) + "'/>";
                throw error("cancel", "item-not-found");
            }
            case P + "notifications#settings": {
                Map<String, Boolean> settings = notifications.computeIfAbsent(me, k -> new ConcurrentHashMap<>());
                if ("set".equals(type))
                    for (XMLElement e : q.getInnerElementsNamed("entry"))
                        settings.put(e.getAttributeValue("id"), "true".equals(e.getAttributeValue("active")));
                StringBuilder b = new StringBuilder();
                for (String[] n : NOTIFICATIONS)
                    b.append("<entry id='").append(n[0]).append("' description='").append(n[1]).append("' active='")
                            .append(settings.getOrDefault(n[0], true)).append("'/>");
                return b.toString();
            }
            case P + "log#actions":
                return "<action type='" + esc(q.getInnerElementsNamed("action").get(0).getAttributeValue("type"))
                        + "' expire='86400'/>";
            case P + "log#advertising#":
                return "<expire after='3600'/>";
            case P + "attachments#token": {
                String token = UUID.randomUUID().toString();
                backend.http.uploadTokens.add(token);
                return "<token serverURL='" + backend.http.base() + "/upload'>" + token + "</token>";
            }
            case P + "soundcarousel": {
                StringBuilder b = new StringBuilder();
                for (String s : Http.SOUNDS)
                    b.append("<sound name='").append(s).append("' author='stand-in' soundURL='").append(backend.http.base())
                            .append("/sounds/").append(s).append(".wav' iconURL='").append(backend.http.base())
                            .append("/pictures/").append(s).append(".png' advertising='false'/>");
                return b.toString();
            }
            case P + "groupphoto": {
                XMLElement gp = q.getInnerElementsNamed("groupphoto").isEmpty() ? q : q.getInnerElementsNamed("groupphoto").get(0);
                StringBuilder score = new StringBuilder();
                for (XMLElement s : gp.getInnerElementsNamed("score"))
                    for (XMLElement team : s.getInnerElementsNamed("team")) {
                        String goals = team.getInnerElementsNamed("linescore").isEmpty() ? ""
                                : " " + nz(team.getInnerElementsNamed("linescore").get(0).getAttributeValue("goals"));
                        score.append(score.length() == 0 ? "" : " - ").append(team.getAttributeValue("name")).append(goals);
                    }
                String id = UUID.randomUUID().toString();
                backend.http.groupPhotos.put(id, new byte[0]);
                return "<groupphoto id='" + id + "' serverURL='" + backend.http.base() + "/groupphoto/'><sharetexts>"
                        + "<sharetext>" + esc(score.toString()) + "</sharetext></sharetexts></groupphoto>";
            }
            case P + "room#tokens":
                return room(type, q.getInnerElementsNamed("room").isEmpty() ? null : q.getInnerElementsNamed("room").get(0), me);
            case P + "room#play": {
                XMLElement r = q.getInnerElementsNamed("room").get(0);
                Room room = rooms.get(nz(r.getAttributeValue("channel")));
                if (room == null)
                    throw error("cancel", "item-not-found");
                String url = r.getInnerElementsNamed("sound").get(0).getAttributeValue("url");
                for (String member : room.janusTokens.keySet())
                    if (!member.equals(me))
                        message(member, "<sound xmlns='" + ns + "' url='" + esc(url) + "'/>");
                return "";
            }
            case P + "log#emailregistration":
            case P + "log#friends":
            case P + "search#user":
            case P + "device#token":
            case P + "vars":
                return "";
            case P + "location":
                if (q.getInnerElementsNamed("location").get(0).getAttributeValue("lat") != null && backend.channels.locate(me))
                    message(me, backend.channels.list(me).replaceFirst("<vfcs", "<vfcs xmlns='" + P + "vfc'"));
                return "";
            case P + "vfc#persist":
                if (!backend.channels.persist(me, q.getInnerElementsNamed("vfc").get(0).getAttributeValue("jid")))
                    throw error("cancel", "item-not-found");
                return "";
            default:
                throw error("cancel", "feature-not-implemented");
        }
    }

    private String room(String type, XMLElement r, String me) throws Exception {
        if ("get".equals(type)) {
            StringBuilder b = new StringBuilder();
            for (Room room : rooms.values())
                if (room.janusTokens.containsKey(me))
                    b.append(roomXml(room, me, tokens(room)));
            return b.toString();
        }
        if (r.getAttributeValue("inviter") != null || !r.getInnerElementsNamed("token").isEmpty()) {
            // An owner still in its room invites into that room; otherwise a new room is opened.
            Room room = null;
            for (Room open : rooms.values())
                if (open.owner.equals(me) && open.janusTokens.containsKey(me))
                    room = open;
            if (room == null) {
                room = new Room(nz(r.getAttributeValue("node")), UUID.randomUUID().toString(), me);
                room.janusTokens.put(me, backend.janus.admit(room.channel, me));
            }
            StringBuilder tokens = new StringBuilder();
            List<String> invited = new ArrayList<>();
            for (XMLElement t : r.getInnerElementsNamed("token")) {
                String to = EntityImpl.parse(t.getAttributeValue("to")).getBareJID().getFullQualifiedName();
                if (!room.janusTokens.containsKey(to) && invited.add(to))
                    room.janusTokens.put(to, backend.janus.admit(room.channel, to));
                tokens.append("<token from='").append(esc(me)).append("' to='").append(esc(to)).append("'/>");
            }
            rooms.put(room.channel, room);
            for (String to : invited)
                event(to, roomXml(room, to, tokens(room)));
            return roomXml(room, me, tokens.toString());
        }
        Room room = rooms.get(nz(r.getAttributeValue("channel")));
        if (room == null || !room.janusTokens.containsKey(me))
            throw error("cancel", "item-not-found");
        String event;
        if (!r.getInnerElementsNamed("claim").isEmpty()) {
            event = "<claim from='" + esc(me) + "'/>";
        } else if (!r.getInnerElementsNamed("retract").isEmpty()) {
            String to = EntityImpl.parse(r.getInnerElementsNamed("retract").get(0).getAttributeValue("to")).getBareJID()
                    .getFullQualifiedName();
            backend.janus.revoke(room.janusTokens.remove(to));
            event(to, roomXml(room, to, "<retract from='" + esc(me) + "'/>"));
            event = "<retract from='" + esc(me) + "'/>";
        } else {
            backend.janus.revoke(room.janusTokens.remove(me));
            event = "<return from='" + esc(me) + "'/>";
        }
        for (String member : room.janusTokens.keySet())
            if (!member.equals(me))
                event(member, roomXml(room, member, event));
        if (room.janusTokens.isEmpty())
            rooms.remove(room.channel);
        return "";
    }

    private String roomXml(Room room, String member, String children) {
        String token = room.janusTokens.get(member);
        return "<room node='" + esc(room.node) + "' channel='" + room.channel + "' server='" + Backend.DOMAIN + "' port='"
                + backend.janusPort + "' role='" + (room.owner.equals(member) ? "owner" : "guest") + "'>" + children
                + (token == null ? "" : "<janus token='" + token + "' mode='sfu'><iceserver>stun:127.0.0.1:3478</iceserver></janus>")
                + "</room>";
    }

    /** The room's invitees, each with a token from its owner. */
    private static String tokens(Room room) {
        StringBuilder b = new StringBuilder();
        for (String member : room.janusTokens.keySet())
            if (!member.equals(room.owner))
                b.append("<token from='").append(esc(room.owner)).append("' to='").append(esc(member)).append("'/>");
        return b.toString();
    }

    /** A room event is a headline, kept for no one offline: at login the SDK asks for its rooms instead. */
    private void event(String to, String room) {
        backend.send(Backend.stanza("<message type='headline' from='" + SUBDOMAIN + "." + Backend.DOMAIN + "' to='"
                + esc(to) + "'><event xmlns='" + P + "room#tokens'>" + room + "</event></message>"));
    }

    private void message(String to, String payload) {
        backend.send(Backend.stanza("<message from='" + SUBDOMAIN + "." + Backend.DOMAIN + "' to='" + esc(to) + "'>"
                + payload + "</message>"));
    }

    /** After a subscription presence between two users, pushes each one's new extroster item for the other. */
    void routed(Stanza stanza) {
        String type = stanza.getAttributeValue("type");
        if (!"presence".equals(stanza.getName()) || type == null || !type.matches("(un)?subscribed?")
                || stanza.getFrom() == null || stanza.getTo() == null
                || !backend.accounts.containsKey(String.valueOf(stanza.getFrom().getNode()))
                || !backend.accounts.containsKey(String.valueOf(stanza.getTo().getNode())))
            return;
        Entity from = stanza.getFrom().getBareJID(), to = stanza.getTo().getBareJID();
        // after the recipient's server side has applied the presence to its roster
        CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(() -> {
            for (Entity[] pair : new Entity[][] {{from, to}, {to, from}})
                try {
                    RosterItem item = ((RosterManager) ctx.getStorageProvider(RosterManager.class)).getContact(pair[0], pair[1]);
                    message(pair[0].getFullQualifiedName(), item(pair[1], friendship(item))
                            .replaceFirst("<item ", "<item xmlns='" + P + "extroster' "));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
        });
    }

    /** Friendship as the SDK counts it: from = they asked me, to = I asked them (or they accepted only). */
    private static String friendship(RosterItem item) {
        if (item == null)
            return "none";
        if (item.isBoth())
            return "both";
        if (item.getAskSubscriptionType() == AskSubscriptionType.ASK_SUBSCRIBED)
            return "from";
        return item.hasTo() || item.getAskSubscriptionType() == AskSubscriptionType.ASK_SUBSCRIBE ? "to" : "none";
    }

    private String item(Entity jid, String subscription) throws Exception {
        Backend.Account a = backend.accounts.get(String.valueOf(jid.getNode()));
        String bare = jid.getBareJID().getFullQualifiedName();
        if (a == null)
            return "<item jid='" + esc(bare) + "' type='user'><subscription value='" + subscription + "'/></item>";
        return "<item jid='" + esc(bare) + "' type='user'><name first='" + esc(a.first) + "' last='" + esc(a.last)
                + "' nick='" + esc(a.nick) + "'/>"
                + (backend.privateData.containsKey(bare + " vcard") ? "<avatar url='" + backend.http.base() + "/avatar/"
                + URLEncoder.encode(a.node, "UTF-8") + "?" + md5(backend.privateData.get(bare + " vcard")) + "'/>" : "")
                + "<subscription value='" + subscription + "'/><capabilities>" + capabilities.getOrDefault(bare, "")
                + "</capabilities></item>";
    }

    private static String credentials(Backend.Account a) {
        return "<user jid='" + esc(a.jid()) + "' password='" + esc(a.password) + "'/>";
    }

    /** The Facebook stand-in issues "fb-stand-in-" + its account id (system property toktv.facebook.account). */
    private static String facebookId(String token) throws Fault {
        String id = System.getProperty("toktv.facebook.account");
        if (id == null || !("fb-stand-in-" + id).equals(token))
            throw error("auth", "not-authorized");
        return id;
    }

    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    void queue(Map<String, Queue<String>> queues, String user, String item) {
        queues.computeIfAbsent(user, k -> new ConcurrentLinkedQueue<>()).add(item);
    }

    /** Sends user's queued ads if it is signed in. */
    void sendAds(String user) {
        Queue<String> queued = ads.getOrDefault(user, new ConcurrentLinkedQueue<>());
        if (ctx.getResourceRegistry().getSessions(EntityImpl.parseUnchecked(user)).isEmpty())
            return;
        for (String id; (id = queued.poll()) != null; )
            message(user, "<advertising xmlns='" + P + "advertising#manual' serverURL='" + backend.http.base()
                    + "/ads' id='" + esc(id) + "'/>");
    }

    /** The oldest server message queued for user, base64 as the login reply carries it, or nothing. */
    private String serverMessage(String user) throws Exception {
        String text = messages.getOrDefault(user, new ConcurrentLinkedQueue<>()).poll();
        return text == null ? "" : "<message text='" + Base64.getEncoder().encodeToString(text.getBytes("UTF-8")) + "'/>";
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
