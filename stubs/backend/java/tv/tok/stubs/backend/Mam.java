/*
 * Stand-in for the server's message archive (XEP-0313 urn:xmpp:mam:1 with RSM): keeps the 1:1 messages the
 * stand-in routed (and, through Muc, the room messages), stamps them with tok:timestamp, answers archive queries.
 */
package tv.tok.stubs.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.vysper.xml.fragment.Renderer;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;

import static tv.tok.stubs.backend.Backend.esc;
import static tv.tok.stubs.backend.Backend.text;

class Mam extends DefaultModule {
    static final String NS = "urn:xmpp:mam:1";

    static final class Entry {
        final String id = UUID.randomUUID().toString();
        final long time = System.currentTimeMillis();
        final String xml;

        Entry(String xml) {
            this.xml = xml;
        }
    }

    private final Backend backend;
    private final Map<String, List<Entry>> archives = new ConcurrentHashMap<>();

    Mam(Backend backend) {
        this.backend = backend;
    }

    public String getName() {
        return "mam stand-in";
    }

    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NS, new DefaultIQHandler() {
            @Override
            protected boolean verifyNamespace(Stanza stanza) {
                return verifyInnerNamespace(stanza, NS);
            }

            @Override
            protected Stanza handleSet(IQStanza iq, ServerRuntimeContext ctx, SessionContext session) {
                // a query addressed to a room is answered from the room's archive, the others from the user's own
                Entity to = iq.getTo();
                Entity owner = to != null && to.isNodeSet() && to.getDomain().equals(backend.serverEntity(Muc.SUBDOMAIN).getDomain())
                        ? to.getBareJID() : session.getInitiatingEntity().getBareJID();
                return query(iq, XMPPCoreStanzaHandler.extractUniqueSenderJID(iq, session), owner,
                        session.getResponseWriter()::write);
            }
        }));
    }

    List<Entry> archive(String owner) {
        return archives.computeIfAbsent(owner, k -> new CopyOnWriteArrayList<>());
    }

    /** Called for each stanza relayed between local users: chat messages get a server timestamp and are kept. */
    Stanza routed(Stanza stanza) {
        if (!"message".equals(stanza.getName()) || stanza.getFrom() == null || stanza.getTo() == null
                || !stanza.getFrom().isNodeSet() || !stanza.getTo().isNodeSet()
                || !stanza.getFrom().getDomain().equals(Backend.DOMAIN) || !stanza.getTo().getDomain().equals(Backend.DOMAIN)
                || "groupchat".equals(stanza.getAttributeValue("type"))
                || (stanza.getInnerElementsNamed("body").isEmpty()
                && stanza.getInnerElementsNamed("attachment").isEmpty()))
            return stanza;
        Stanza stamped = stamp(stanza);
        Entry e = new Entry(new Renderer(stamped).getComplete());
        archive(stanza.getFrom().getBareJID().getFullQualifiedName()).add(e);
        archive(stanza.getTo().getBareJID().getFullQualifiedName()).add(e);
        return stamped;
    }

    static Stanza stamp(Stanza stanza) {
        String xml = new Renderer(stanza).getComplete();
        int end = xml.lastIndexOf("</");
        return Backend.stanza(xml.substring(0, end) + "<data xmlns='tok:timestamp' timestamp='"
                + System.currentTimeMillis() * 1000 + "'/>" + xml.substring(end));
    }

    /** Writes the matching messages of archiveJid's archive to the asking session and returns the closing result. */
    Stanza query(IQStanza iq, Entity requester, Entity archiveJid, Consumer<Stanza> out) {
        XMLElement q = iq.getFirstInnerElement();
        String queryId = q.getAttributeValue("queryid");
        long start = 0;
        int max = Integer.MAX_VALUE;
        String after = null;
        SimpleDateFormat fmt = format("yyyy-MM-dd'T'HH:mm:ss");
        // Only the data form's start field is read, as whole seconds in UTC, and a value that
        // fails to parse leaves start at 0. XEP-0313 also defines end and with filters, which this
        // stub ignores.
        for (XMLElement x : q.getInnerElementsNamed("x"))
            for (XMLElement field : x.getInnerElementsNamed("field"))
                if ("start".equals(field.getAttributeValue("var")))
                    try {
                        start = fmt.parse(text(field.getInnerElementsNamed("value").get(0))).getTime();
                    } catch (Exception ignored) {
                    }
        // Of the RSM set, only max and after are read. The before element, which XEP-0059 uses for
        // paging backwards, is ignored here.
        for (XMLElement set : q.getInnerElementsNamed("set")) {
            for (XMLElement m : set.getInnerElementsNamed("max"))
                max = Integer.parseInt(text(m).trim());
            for (XMLElement a : set.getInnerElementsNamed("after"))
                after = text(a).trim();
        }
        List<Entry> matching = new ArrayList<>();
        for (Entry e : archive(archiveJid.getFullQualifiedName()))
            if (e.time >= start)
                matching.add(e);
        // An after id that is not in the archive leaves the list unfiltered in this stub. XEP-0313
        // answers such a query with an item-not-found error instead.
        if (after != null)
            for (int i = 0; i < matching.size(); i++)
                if (matching.get(i).id.equals(after)) {
                    matching = new ArrayList<>(matching.subList(i + 1, matching.size()));
                    break;
                }
        List<Entry> page = matching.subList(0, Math.min(max, matching.size()));
        SimpleDateFormat stamp = format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        for (Entry e : page)
            out.accept(Backend.stanza("<message to='" + esc(requester.getFullQualifiedName()) + "' from='" + esc(archiveJid.getFullQualifiedName())
                    + "'><result xmlns='" + NS + "' queryid='" + esc(queryId) + "' id='" + e.id
                    + "'><forwarded xmlns='urn:xmpp:forward:0'><delay xmlns='urn:xmpp:delay' stamp='"
                    + stamp.format(new Date(e.time)) + "'/>" + e.xml + "</forwarded></result></message>"));
        StringBuilder fin = new StringBuilder("<iq type='result' from='" + esc(archiveJid.getFullQualifiedName())
                + "' id='" + esc(iq.getID()) + "'><fin xmlns='" + NS
                + "' complete='" + (page.size() == matching.size()) + "'><set xmlns='http://jabber.org/protocol/rsm'>");
        if (!page.isEmpty())
            fin.append("<first>").append(page.get(0).id).append("</first><last>")
                    .append(page.get(page.size() - 1).id).append("</last>");
        fin.append("<count>").append(matching.size()).append("</count></set></fin></iq>");
        return Backend.stanza(fin.toString());
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
