/*
 * Stand-in for the server's private XML storage (XEP-0049, bookmarks) and vCards (vcard-temp), kept in memory.
 * Vysper 0.7's own modules for these return the stored XML as escaped text, so this small module replaces them.
 */
package tv.tok.stubs.backend;

import java.util.List;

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

/**
 * Serves jabber:iq:private and vcard-temp get and set requests from backend.privateData, keyed by
 * bare JID plus element name and namespace, or plus "vcard". Only the owner can read private data.
 * Anyone can read a user's vCard, but a user can write only their own, and other requests get a
 * not-allowed error.
 */
class Storage extends DefaultModule {
    private final Backend backend;

    Storage(Backend backend) {
        this.backend = backend;
    }

    public String getName() {
        return "private storage and vcard stand-in";
    }

    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary("jabber:iq:private", new Handler("jabber:iq:private")));
        dictionary.add(new NamespaceHandlerDictionary("vcard-temp", new Handler("vcard-temp")));
    }

    private final class Handler extends DefaultIQHandler {
        private final String ns;

        Handler(String ns) {
            this.ns = ns;
        }

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, ns);
        }

        @Override
        protected Stanza handleGet(IQStanza iq, ServerRuntimeContext ctx, SessionContext session) {
            Entity sender = XMPPCoreStanzaHandler.extractUniqueSenderJID(iq, session);
            Entity owner = iq.getTo() != null && iq.getTo().isNodeSet() ? iq.getTo().getBareJID() : sender.getBareJID();
            XMLElement q = iq.getFirstInnerElement();
            String content;
            if (ns.equals("vcard-temp")) {
                content = backend.privateData.getOrDefault(owner.getFullQualifiedName() + " vcard", "<vCard xmlns='vcard-temp'/>");
            } else {
                XMLElement wanted = q.getFirstInnerElement();
                if (wanted == null || !owner.equals(sender.getBareJID()))
                    return error(iq, sender);
                String key = owner.getFullQualifiedName() + " " + wanted.getName() + " " + wanted.getNamespaceURI();
                content = "<query xmlns='jabber:iq:private'>"
                        + backend.privateData.getOrDefault(key, new Renderer(wanted).getComplete()) + "</query>";
            }
            return Backend.stanza(head(iq, sender) + "' type='result'>" + content + "</iq>");
        }

        @Override
        protected Stanza handleSet(IQStanza iq, ServerRuntimeContext ctx, SessionContext session) {
            Entity sender = XMPPCoreStanzaHandler.extractUniqueSenderJID(iq, session);
            if (iq.getTo() != null && iq.getTo().isNodeSet() && !iq.getTo().getBareJID().equals(sender.getBareJID()))
                return error(iq, sender);
            XMLElement q = iq.getFirstInnerElement();
            if (ns.equals("vcard-temp"))
                backend.privateData.put(sender.getBareJID().getFullQualifiedName() + " vcard", new Renderer(q).getComplete());
            else
                for (XMLElement e : q.getInnerElements())
                    backend.privateData.put(sender.getBareJID().getFullQualifiedName() + " " + e.getName() + " " + e.getNamespaceURI(),
                            new Renderer(e).getComplete());
            return Backend.stanza(head(iq, sender) + "' type='result'/>");
        }

        private String head(IQStanza iq, Entity sender) {
            return "<iq id='" + esc(iq.getID()) + "' to='" + esc(sender.getFullQualifiedName())
                    + (iq.getTo() == null ? "" : "' from='" + esc(iq.getTo().getFullQualifiedName()));
        }

        private Stanza error(IQStanza iq, Entity sender) {
            return Backend.stanza(head(iq, sender) + "' type='error'><error type='cancel'><not-allowed "
                    + "xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }
    }
}
