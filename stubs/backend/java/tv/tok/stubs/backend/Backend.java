/*
 * Stand-in for the SDK's servers, for tests and local runs: an XMPP server (Apache Vysper) with the jeeves
 * service, an HTTP server, an SNTP responder and the media-gateway signalling, all on 127.0.0.1 with in-memory state.
 * No media, no e-mail, no push. Start: Backend.start(0, 0, 0) in-process, or main [xmppPort httpPort janusPort].
 * An HTTP port 0 is the one the system property toktv.backend.httpPort names (the example host's resources name it),
 * else any free one.
 */
package tv.tok.stubs.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.charset.CharsetUtil;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaBuilderFactory;
import org.apache.vysper.mina.codec.StanzaWriterProtocolEncoder;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.decoder.XMPPDecoder;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Anonymous;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Backend {
    public static final String DOMAIN = "localhost";
    public static final String KEYSTORE = System.getProperty("toktv.backend.keystore", "stubs/backend/localhost.p12");
    public static final String KEYSTORE_PASSWORD = "stand-in";

    public final int xmppPort, httpPort, janusPort;
    /** Requests the stand-in keeps, by namespace (or HTTP path): "sender element-or-body". */
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, String> privateData = new ConcurrentHashMap<>();
    final Mam mam = new Mam(this);
    final SSLContext ssl;
    private final XMPPServer xmpp;
    private final AccountManagement accountManagement;
    final Http http;
    final Janus janus;
    final Sntp sntp;
    /** How far the stand-in's clock, which its SNTP responder serves, runs ahead of this machine's, in ms. */
    public volatile long clockAheadMillis;
    /**
     * Whether the login reply turns the clients' NTP on (else off) with the responder as their time server. Off by
     * default: under Robolectric the synced clock runs on SystemClock, which stands still unless a test moves it.
     */
    public volatile boolean ntp;
    private final Jeeves jeeves = new Jeeves(this);
    final Channels channels = new Channels(this);

    static final class Account {
        final String node, password;
        String email, facebookId, accessToken, first = "", last = "", nick = "";

        Account(String node, String password) {
            this.node = node;
            this.password = password;
        }

        String username() {
            return email != null ? email : node;
        }

        String jid() {
            return node + "@" + DOMAIN;
        }
    }

    public static Backend start(int xmppPort, int httpPort, int janusPort) throws Exception {
        return new Backend(xmppPort, httpPort, janusPort);
    }

    private Backend(final int xmppPort, int httpPort, int janusPort) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, new SecureRandom());

        http = new Http(this, httpPort != 0 ? httpPort : Integer.getInteger("toktv.backend.httpPort", 0));
        this.httpPort = http.port;
        janus = new Janus(this, janusPort);
        this.janusPort = janus.port;
        sntp = new Sntp(this);

        MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
        accountManagement = (AccountManagement) registry.retrieve(AccountManagement.class);
        registry.add(new MemoryOfflineStorageProvider());
        xmpp = new XMPPServer(DOMAIN);
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        xmpp.addEndpoint(new Endpoint() {
            public void setServerRuntimeContext(ServerRuntimeContext ctx) {
                XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
                handler.setServerRuntimeContext(ctx);
                acceptor.setHandler(handler);
            }

            public void start() throws IOException {
                DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
                // Vysper 0.7 codes all sessions with one shared UTF-8 encoder and decoder, which are not thread-safe:
                // stanzas coded at the same time were dropped
                chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory() {
                    @Override
                    public ProtocolEncoder getEncoder(IoSession session) {
                        return new StanzaWriterProtocolEncoder() {
                            @Override
                            public void encode(IoSession s, Object stanza, ProtocolEncoderOutput out) throws Exception {
                                synchronized (CharsetUtil.UTF8_ENCODER) {
                                    super.encode(s, stanza, out);
                                }
                            }
                        };
                    }

                    @Override
                    public ProtocolDecoder getDecoder(IoSession session) {
                        return new XMPPDecoder(new StanzaBuilderFactory()) {
                            @Override
                            protected boolean doDecode(IoSession s, IoBuffer in, ProtocolDecoderOutput out)
                                    throws Exception {
                                synchronized (CharsetUtil.UTF8_DECODER) {
                                    return super.doDecode(s, in, out);
                                }
                            }
                        };
                    }
                }));
                chain.addLast("loggingFilter", new StanzaLoggingFilter());
                acceptor.setFilterChainBuilder(chain);
                acceptor.setReuseAddress(true);
                acceptor.bind(new InetSocketAddress("127.0.0.1", xmppPort));
            }

            public void stop() {
                acceptor.unbind();
                acceptor.dispose();
            }
        });
        xmpp.setStorageProviderRegistry(registry);
        xmpp.setTLSCertificateInfo(new File(KEYSTORE), KEYSTORE_PASSWORD);
        xmpp.setSASLMechanisms(Arrays.<SASLMechanism>asList(new Plain(), new Anonymous()));
        xmpp.start();
        this.xmppPort = acceptor.getLocalAddress().getPort();
        // Vysper's default hands stanzas to a shared pool, so one session's were handled at once and out of order, and a
        // reply could go out framed as a stream header (<?xml?>, no closing tag): each session's now go in turn
        Field processor = DefaultServerRuntimeContext.class.getDeclaredField("stanzaProcessor");
        processor.setAccessible(true);
        processor.set(xmpp.getServerRuntimeContext(), new ProtocolWorker());
        ((DefaultServerRuntimeContext) xmpp.getServerRuntimeContext()).setTlsContextFactory(() -> tls12(ssl));
        StanzaRelayBroker broker = (StanzaRelayBroker) xmpp.getServerRuntimeContext().getStanzaRelay();
        Field f = StanzaRelayBroker.class.getDeclaredField("internalRelay");
        f.setAccessible(true);
        final StanzaRelay internal = (StanzaRelay) f.get(broker);
        broker.setInternalRelay((to, stanza, failure) -> {
            internal.relay(to, mam.routed(stanza), failure);
            jeeves.routed(stanza);
        });
        xmpp.addModule(new Storage(this));
        xmpp.addModule(mam);
        xmpp.addModule(new Muc(this));
        xmpp.addModule(jeeves);
        xmpp.addModule(channels);
        xmpp.addModule(new InBandRegistrationModule());
    }

    /**
     * ssl held to TLS 1.2: MINA 2.0.2 leaves TLS 1.3 data that comes with the client's Finished undecrypted until more
     * bytes come, so the stream header after STARTTLS now and then went unanswered.
     */
    private static SSLContext tls12(SSLContext ssl) {
        return new SSLContext(new SSLContextSpi() {
            @Override
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
                    throws KeyManagementException {
                ssl.init(km, tm, random);
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return ssl.getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return ssl.getServerSocketFactory();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return engineCreateSSLEngine(null, -1);
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                SSLEngine engine = ssl.createSSLEngine(host, port);
                engine.setEnabledProtocols(new String[] {"TLSv1.2"});
                return engine;
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return ssl.getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return ssl.getClientSessionContext();
            }
        }, ssl.getProvider(), "TLSv1.2") {
        };
    }

    public void stop() {
        janus.stop();
        sntp.stop();
        http.stop();
        xmpp.stop();
    }

    /** A new account; the password is made here and returned by the registration. */
    Account createAccount(String node) throws Exception {
        Account a = new Account(node, UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        accountManagement.addUser(EntityImpl.parse(a.jid()), a.password);
        accounts.put(node, a);
        return a;
    }

    /** Opens the fan channel node@channel.<domain>, listed to every user at login; returns its JID. */
    public String openChannel(String node, String name, String description, String welcome) {
        String jid = node + "@" + Channels.SUBDOMAIN + "." + DOMAIN;
        channels.channels.put(jid, new Channels.Channel(name, description, welcome));
        return jid;
    }

    /** As openChannel, for a channel listed as the teaser vfc.location.permission until the user reports a location. */
    public String openLocatedChannel(String node, String name, String description, String welcome) {
        String jid = openChannel(node, name, description, welcome);
        channels.channels.get(jid).needsLocation = true;
        return jid;
    }

    void keep(String key, String sender, String what) {
        received.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(sender + " " + what);
    }

    /** What was received under key (namespace or HTTP path), oldest first. */
    public List<String> received(String key) {
        return new ArrayList<>(received.getOrDefault(key, new ArrayList<>()));
    }

    /** The third-party token jeeves issued to user (bare JID) for service and has not revoked, or null. */
    public String serviceToken(String user, String service) {
        return jeeves.tpTokens.get(user + " " + service);
    }

    /**
     * Queues for user (bare JID) the ad id, a banner or a video, as the server's operator does: jeeves sends the user
     * advertising#manual at once if signed in, else after its next login; /ads serves the ad's definition by id.
     */
    public void queueAd(String user, String id, boolean video) {
        http.ads.put(id, video);
        jeeves.queue(jeeves.ads, user, id);
        jeeves.sendAds(user);
    }

    /** Queues for user (bare JID) a server message, which jeeves hands over in the user's next login reply. */
    public void queueMessage(String user, String text) {
        jeeves.queue(jeeves.messages, user, text);
    }

    /** Ends the sessions of user (bare JID), as the server does when their connections drop. */
    public void dropConnections(String user) {
        for (SessionContext session : xmpp.getServerRuntimeContext().getResourceRegistry().getSessions(EntityImpl.parseUnchecked(user)))
            session.endSession(SessionContext.SessionTerminationCause.CONNECTION_ABORT);
    }

    void send(Stanza stanza) {
        try {
            xmpp.getServerRuntimeContext().getStanzaRelay().relay(stanza.getTo(), stanza,
                    IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Entity serverEntity(String sub) {
        return EntityImpl.parseUnchecked(sub + "." + DOMAIN);
    }

    /** XEP-0106 escaping of a user name into a JID node. */
    static String escapeNode(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append(" \"&'/:<>@\\".indexOf(c) >= 0 ? String.format("\\%02x", (int) c) : String.valueOf(c));
        return b.toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String text(XMLElement e) {
        return e == null || e.getInnerText() == null ? "" : e.getInnerText().getText();
    }

    /** Parses one stanza written as XML text. */
    static Stanza stanza(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            XMLElement e = convert(root, "jabber:client");
            return new Stanza(e.getNamespaceURI(), e.getName(), null, e.getAttributes(), e.getInnerFragments());
        } catch (Exception e) {
            throw new IllegalArgumentException(xml, e);
        }
    }

    private static XMLElement convert(Element el, String defaultNs) {
        String ns = el.getNamespaceURI() == null ? defaultNs : el.getNamespaceURI();
        List<Attribute> attrs = new ArrayList<>();
        for (int i = 0; i < el.getAttributes().getLength(); i++) {
            Node a = el.getAttributes().item(i);
            if (!a.getNodeName().startsWith("xmlns"))
                attrs.add(new Attribute(a.getLocalName(), a.getNodeValue()));
        }
        List<XMLFragment> children = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                children.add(convert((Element) n, ns));
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                children.add(new XMLText(n.getNodeValue()));
        }
        return new XMLElement(ns, el.getLocalName(), null, attrs, children);
    }

    public static void main(String[] args) throws Exception {
        int[] p = new int[3];
        for (int i = 0; i < args.length && i < 3; i++)
            p[i] = Integer.parseInt(args[i]);
        Backend b = start(p[0], p[1], p[2]);
        System.out.println("xmppPort=" + b.xmppPort + " httpPort=" + b.httpPort + " janusPort=" + b.janusPort
                + " xmppHost=" + DOMAIN + " jeeves=" + Jeeves.SUBDOMAIN + "." + DOMAIN);
    }
}
