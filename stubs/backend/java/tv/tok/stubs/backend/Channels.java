/*
 * Stand-in for the fan-channel (VFC) service at channel.<xmpp domain>: channels opened through Backend.openChannel,
 * listed to every user in the login#message reply, joined by vfc#persist; groupchat messages from a member go to
 * the online members, from channel/<sender node>. A channel that needs a location is listed, until the user has
 * reported one (toktv:protocol:location), as the teaser vfc.location.permission; the report pushes the new list.
 * No history, no moderation.
 */
package tv.tok.stubs.backend;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import static tv.tok.stubs.backend.Backend.esc;

class Channels extends DefaultModule implements Component {
    static final String SUBDOMAIN = "channel";

    private final Backend backend;
    final Map<String, Channel> channels = new ConcurrentHashMap<>();
    /** Users (bare JIDs) who have reported a location. */
    private final Set<String> located = ConcurrentHashMap.newKeySet();

    static final class Channel {
        final String name, description, welcome;
        final Set<String> members = ConcurrentHashMap.newKeySet();
        boolean needsLocation;

        Channel(String name, String description, String welcome) {
            this.name = name;
            this.description = description;
            this.welcome = welcome;
        }
    }

    Channels(Backend backend) {
        this.backend = backend;
    }

    public String getName() {
        return "fan channel stand-in";
    }

    public String getVersion() {
        return "1";
    }

    public String getSubdomain() {
        return SUBDOMAIN;
    }

    /** The channels as the login#message reply lists them to user (bare JID). */
    String list(String user) {
        StringBuilder b = new StringBuilder("<vfcs historySize='0'>");
        for (Map.Entry<String, Channel> e : channels.entrySet()) {
            Channel c = e.getValue();
            String jid = c.needsLocation && !located.contains(user) ? "vfc.location.permission" : e.getKey();
            b.append("<vfc jid='").append(esc(jid)).append("' name='").append(esc(c.name))
                    .append("' description='").append(esc(c.description)).append("' welcome='").append(esc(c.welcome))
                    .append("' default='false' persisted='").append(c.members.contains(user))
                    .append("' members='").append(c.members.size()).append("'/>");
        }
        return b.append("</vfcs>").toString();
    }

    /** A location report from user; true when that changes the channels listed to it. */
    boolean locate(String user) {
        if (!located.add(user))
            return false;
        for (Channel c : channels.values())
            if (c.needsLocation)
                return true;
        return false;
    }

    /** vfc#persist: user joins the channel. */
    boolean persist(String user, String jid) {
        Channel c = jid == null ? null : channels.get(jid);
        if (c != null)
            c.members.add(user);
        return c != null;
    }

    public StanzaProcessor getStanzaProcessor() {
        return new StanzaProcessor() {
            public void processStanza(ServerRuntimeContext ctx, SessionContext session, Stanza stanza, SessionStateHolder h) {
                Entity from = stanza.getFrom();
                Entity to = stanza.getTo();
                if (!"message".equals(stanza.getName()) || !"groupchat".equals(stanza.getAttributeValue("type"))
                        || from == null || to == null)
                    return;
                String jid = to.getBareJID().getFullQualifiedName();
                Channel c = channels.get(jid);
                if (c == null || !c.members.contains(from.getBareJID().getFullQualifiedName()))
                    return;
                Entity sender = EntityImpl.parseUnchecked(jid + "/" + from.getNode());
                Stanza stamped = Mam.stamp(StanzaBuilder.createForwardStanza(stanza, sender, EntityImpl.parseUnchecked(jid)));
                // groupchat goes to the members' online resources (a bare JID would refuse it)
                for (String member : c.members)
                    for (String resource : ctx.getResourceRegistry().getAvailableResources(EntityImpl.parseUnchecked(member)))
                        backend.send(StanzaBuilder.createForwardStanza(stamped, sender, EntityImpl.parseUnchecked(member + "/" + resource)));
            }

            public void processTLSEstablished(SessionContext session, SessionStateHolder h) {
            }
        };
    }
}
