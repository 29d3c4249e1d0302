/*
 * Stand-in for the group-chat service (XEP-0045 at conference.<xmpp domain>; vysper-core 0.7 has no MUC):
 * rooms made on first join, optional password, occupants and affiliations (muc#admin), owner config form
 * (muc#owner), subject, invitations, groupchat routing and a per-room archive answered through Mam.
 */
package tv.tok.stubs.backend;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.xml.fragment.Renderer;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ComponentInfoRequestListener;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Feature;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Identity;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoElement;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoRequest;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Item;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ItemRequestListener;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

import static tv.tok.stubs.backend.Backend.esc;
import static tv.tok.stubs.backend.Backend.text;

/**
 * Routes presence, message and iq stanzas addressed to a room, keyed by bare room JID in the rooms
 * map, which this class never empties. Joins, leaves, invitations, groupchat fan-out with
 * archiving, owner config and admin affiliations all read and write that shared map.
 */
class Muc extends DefaultDiscoAwareModule implements Component, ItemRequestListener, ComponentInfoRequestListener {
    static final String SUBDOMAIN = "conference";
    static final String NS = "http://jabber.org/protocol/muc";

    private final Backend backend;
    final Map<String, Room> rooms = new ConcurrentHashMap<>();

    static final class Room {
        String subject = "", password;
        final Map<String, Entity> occupants = new ConcurrentHashMap<>();
        final Map<String, String> affiliations = new ConcurrentHashMap<>();
    }

    Muc(Backend backend) {
        this.backend = backend;
    }

    public String getName() {
        return "muc stand-in";
    }

    public String getVersion() {
        return "1";
    }

    public String getSubdomain() {
        return SUBDOMAIN;
    }

    @Override
    protected void addItemRequestListeners(List<ItemRequestListener> listeners) {
        listeners.add(this);
    }

    @Override
    protected void addComponentInfoRequestListeners(List<ComponentInfoRequestListener> listeners) {
        listeners.add(this);
    }

    public List<InfoElement> getComponentInfosFor(InfoRequest request) {
        return request.getTo().isNodeSet() ? Collections.<InfoElement>emptyList()
                : Arrays.asList(new Identity("conference", "text", "Group chats"), new Feature(NS));
    }

    /** The server's disco#items name this service, so that clients find it. */
    public List<Item> getItemsFor(InfoRequest request) {
        return (request.getTo() == null || !request.getTo().isNodeSet() && request.getTo().getDomain().equals(Backend.DOMAIN))
                && request.getNode() == null ? Collections.singletonList(new Item(backend.serverEntity(SUBDOMAIN)))
                : Collections.<Item>emptyList();
    }

    public StanzaProcessor getStanzaProcessor() {
        return new StanzaProcessor() {
            public void processStanza(ServerRuntimeContext c, SessionContext session, Stanza stanza, SessionStateHolder h) {
                Entity from = stanza.getFrom();
                Entity to = stanza.getTo();
                if (from == null || to == null || !to.isNodeSet())
                    return;
                String roomJid = to.getBareJID().getFullQualifiedName();
                if (stanza.getName().equals("presence"))
                    presence(stanza, from, roomJid, to.getResource());
                else if (stanza.getName().equals("message"))
                    message(stanza, from, roomJid);
                else if (stanza.getName().equals("iq") && !"result".equals(stanza.getAttributeValue("type"))
                        && !"error".equals(stanza.getAttributeValue("type")))
                    backend.send(iq((IQStanza) XMPPCoreStanza.getWrapper(stanza), from, roomJid));
            }

            public void processTLSEstablished(SessionContext session, SessionStateHolder h) {
            }
        };
    }

    private void presence(Stanza p, Entity from, String roomJid, String nick) {
        Room room = rooms.get(roomJid);
        String bare = from.getBareJID().getFullQualifiedName();
        if ("unavailable".equals(p.getAttributeValue("type"))) {
            if (room == null)
                return;
            for (Map.Entry<String, Entity> o : room.occupants.entrySet())
                if (o.getValue().equals(from)) {
                    room.occupants.remove(o.getKey());
                    String aff = room.affiliations.getOrDefault(bare, "none");
                    backend.send(presenceOf(roomJid, o.getKey(), from, from, aff, "unavailable", "<status code='110'/>"));
                    for (Entity other : room.occupants.values())
                        backend.send(presenceOf(roomJid, o.getKey(), from, other, aff, "unavailable", ""));
                }
            return;
        }
        if (p.getAttributeValue("type") != null || nick == null)
            return;
        boolean created = room == null;
        // A new room is open to others at once, whereas XEP-0045 keeps a freshly created room
        // locked until its owner configures it or accepts an instant room.
        if (created) {
            room = new Room();
            room.affiliations.put(bare, "owner");
            rooms.put(roomJid, room);
        }
        String password = "";
        for (XMLElement x : p.getInnerElementsNamed("x", NS))
            for (XMLElement pw : x.getInnerElementsNamed("password"))
                password = text(pw);
        if (room.password != null && !room.password.isEmpty() && !room.password.equals(password)
                && !room.affiliations.containsKey(bare)) {
            backend.send(Backend.stanza("<presence from='" + esc(roomJid + "/" + nick) + "' to='" + esc(from.getFullQualifiedName())
                    + "' type='error'><x xmlns='" + NS + "'/><error type='auth'><not-authorized "
                    + "xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></presence>"));
            return;
        }
        // Anyone without an affiliation becomes a member on joining, while in XEP-0045 joining
        // leaves the affiliation at none.
        String aff = room.affiliations.computeIfAbsent(bare, k -> "member");
        for (Map.Entry<String, Entity> o : room.occupants.entrySet())
            backend.send(presenceOf(roomJid, o.getKey(), o.getValue(), from,
                    room.affiliations.getOrDefault(o.getValue().getBareJID().getFullQualifiedName(), "none"), null, ""));
        // A nick already held by another user is simply overwritten; XEP-0045 answers such a join
        // with a conflict error.
        room.occupants.put(nick, from);
        for (Entity other : room.occupants.values())
            backend.send(presenceOf(roomJid, nick, from, other, aff, null,
                    other.equals(from) ? "<status code='110'/>" + (created ? "<status code='201'/>" : "") : ""));
        backend.send(Backend.stanza("<message from='" + esc(roomJid) + "' to='" + esc(from.getFullQualifiedName())
                + "' type='groupchat'><subject>" + esc(room.subject) + "</subject></message>"));
    }

    private static Stanza presenceOf(String roomJid, String nick, Entity occupant, Entity to, String aff, String type, String status) {
        String role = "unavailable".equals(type) ? "none" : aff.equals("owner") || aff.equals("admin") ? "moderator" : "participant";
        return Backend.stanza("<presence from='" + esc(roomJid + "/" + nick) + "' to='" + esc(to.getFullQualifiedName()) + "'"
                + (type == null ? "" : " type='" + type + "'") + "><x xmlns='" + NS + "#user'><item affiliation='" + aff
                + "' role='" + role + "' jid='" + esc(occupant.getFullQualifiedName()) + "'/>" + status + "</x></presence>");
    }

    private void message(Stanza m, Entity from, String roomJid) {
        Room room = rooms.get(roomJid);
        if (room == null)
            return;
        String bare = from.getBareJID().getFullQualifiedName();
        for (XMLElement x : m.getInnerElementsNamed("x", NS + "#user"))
            for (XMLElement invite : x.getInnerElementsNamed("invite")) {
                Entity invitee = EntityImpl.parseUnchecked(invite.getAttributeValue("to")).getBareJID();
                // Unlike XEP-0045, an invitation grants the invitee member affiliation, and that
                // also lets them past the password check on join.
                room.affiliations.putIfAbsent(invitee.getFullQualifiedName(), "member");
                List<XMLElement> reason = invite.getInnerElementsNamed("reason");
                backend.send(Backend.stanza("<message from='" + esc(roomJid) + "' to='" + esc(invitee.getFullQualifiedName())
                        + "'><x xmlns='" + NS + "#user'><invite from='" + esc(bare) + "'>"
                        + (reason.isEmpty() ? "" : "<reason>" + esc(text(reason.get(0))) + "</reason>") + "</invite>"
                        + (room.password == null ? "" : "<password>" + esc(room.password) + "</password>") + "</x></message>"));
            }
        // Only invitations are acted on in other message types, so private messages to room/nick
        // are dropped instead of relayed as XEP-0045 requires.
        if (!"groupchat".equals(m.getAttributeValue("type")))
            return;
        String nick = null;
        for (Map.Entry<String, Entity> o : room.occupants.entrySet())
            if (o.getValue().equals(from))
                nick = o.getKey();
        // A groupchat message from a non-occupant is dropped silently, whereas XEP-0045 answers it
        // with a not-acceptable error.
        if (nick == null)
            return;
        // Any occupant may set the subject here; XEP-0045 by default limits this to moderators.
        if (!m.getInnerElementsNamed("subject").isEmpty())
            room.subject = text(m.getInnerElementsNamed("subject").get(0));
        Entity sender = EntityImpl.parseUnchecked(roomJid + "/" + nick);
        Stanza stamped = Mam.stamp(StanzaBuilder.createForwardStanza(m, sender, EntityImpl.parseUnchecked(roomJid)));
        if (!m.getInnerElementsNamed("body").isEmpty() || !m.getInnerElementsNamed("attachment").isEmpty())
            backend.mam.archive(roomJid).add(new Mam.Entry(new Renderer(stamped).getComplete()));
        for (Entity occupant : room.occupants.values())
            backend.send(StanzaBuilder.createForwardStanza(stamped, sender, occupant));
    }

    private Stanza iq(IQStanza iq, Entity from, String roomJid) {
        XMLElement q = iq.getFirstInnerElement();
        String ns = q == null ? "" : q.getNamespaceURI();
        Room room = rooms.get(roomJid);
        String head = "<iq from='" + esc(roomJid) + "' to='" + esc(from.getFullQualifiedName()) + "' id='" + esc(iq.getID()) + "'";
        String aff = room == null ? "none" : room.affiliations.getOrDefault(from.getBareJID().getFullQualifiedName(), "none");
        if (room != null && ns.equals(NS + "#owner") && aff.equals("owner")) {
            if ("get".equals(iq.getAttributeValue("type")))
                return Backend.stanza(head + " type='result'><query xmlns='" + ns + "'><x xmlns='jabber:x:data' type='form'>"
                        + "<field var='FORM_TYPE' type='hidden'><value>" + NS + "#roomconfig</value></field>"
                        + "<field var='muc#roomconfig_roomname' type='text-single'><value>" + esc(room.subject) + "</value></field>"
                        + "<field var='muc#roomconfig_roomsecret' type='text-private'/></x></query></iq>");
            for (XMLElement x : q.getInnerElementsNamed("x", "jabber:x:data"))
                for (XMLElement field : x.getInnerElementsNamed("field")) {
                    String value = field.getInnerElementsNamed("value").isEmpty() ? "" : text(field.getInnerElementsNamed("value").get(0));
                    // The room-name field writes the subject, so name and subject are one value
                    // here, unlike XEP-0045.
                    if ("muc#roomconfig_roomsecret".equals(field.getAttributeValue("var")))
                        room.password = value;
                    else if ("muc#roomconfig_roomname".equals(field.getAttributeValue("var")))
                        room.subject = value;
                }
            return Backend.stanza(head + " type='result'/>");
        }
        // Any affiliated user, members included, may read and change affiliations, which XEP-0045
        // allows only to admins and owners.
        if (room != null && ns.equals(NS + "#admin") && !aff.equals("none")) {
            StringBuilder items = new StringBuilder();
            for (XMLElement item : q.getInnerElementsNamed("item")) {
                String wanted = item.getAttributeValue("affiliation");
                if ("set".equals(iq.getAttributeValue("type"))) {
                    String jid = EntityImpl.parseUnchecked(item.getAttributeValue("jid")).getBareJID().getFullQualifiedName();
                    if ("none".equals(wanted))
                        room.affiliations.remove(jid);
                    else
                        room.affiliations.put(jid, wanted);
                } else {
                    for (Map.Entry<String, String> a : room.affiliations.entrySet())
                        if (wanted == null || wanted.equals(a.getValue()))
                            items.append("<item affiliation='").append(a.getValue()).append("' jid='").append(esc(a.getKey())).append("'/>");
                }
            }
            return Backend.stanza(head + " type='result'><query xmlns='" + ns + "'>" + items + "</query></iq>");
        }
        return Backend.stanza(head + " type='error'>" + (q == null ? "" : new Renderer(q).getComplete()) + "<error type='cancel'>"
                + "<" + (room == null ? "item-not-found" : "forbidden") + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
    }
}
