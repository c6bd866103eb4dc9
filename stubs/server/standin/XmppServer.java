/*
 * Stand-in XMPP server for runs and tests: Apache Vysper 0.7 embedded on 127.0.0.1 (a free port),
 * domain "iconnect", accounts in memory, SASL PLAIN on a plain (unencrypted) stream, with the
 * roster and vcard-temp (avatars) modules.
 */
package standin;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

public class XmppServer {
	public static final String DOMAIN = "iconnect";

	private final MemoryStorageProviderRegistry mRegistry = new MemoryStorageProviderRegistry();
	private XMPPServer mServer;
	private NioSocketAcceptor mAcceptor;
	private int nPort;

	public static XmppServer start() {
		XmppServer xServer = new XmppServer();
		try {
			xServer.startServer();
		} catch (Exception e) {
			throw new IllegalStateException("the XMPP stand-in did not start", e);
		}
		return xServer;
	}

	private void startServer() throws Exception {
		mServer = new XMPPServer(DOMAIN);
		mServer.setStorageProviderRegistry(mRegistry);
		// Vysper builds its TLS context at start; with no key store it is empty, and no client uses it
		mServer.setTLSCertificateInfo((InputStream) null, DOMAIN);
		mServer.addEndpoint(new LoopbackEndpoint());
		mServer.start();
		mServer.addModule(new AvatarModule());
	}

	public int getPort() {
		return nPort;
	}

	public void addUser(String user, String password) throws Exception {
		AccountManagement xAccounts = (AccountManagement) mRegistry.retrieve(AccountManagement.class);
		Entity xUser = EntityImpl.parse(user + "@" + DOMAIN);
		if (xAccounts.verifyAccountExists(xUser)) {
			xAccounts.changePassword(xUser, password);
		} else {
			xAccounts.addUser(xUser, password);
		}
	}

	public void stop() {
		mServer.stop();
	}

	/** Accepts client connections on 127.0.0.1 only, at a port the system picks. */
	private class LoopbackEndpoint implements Endpoint {
		private ServerRuntimeContext mContext;

		public void setServerRuntimeContext(ServerRuntimeContext context) {
			mContext = context;
		}

		public void start() throws java.io.IOException {
			XmppIoHandlerAdapter xHandler = new XmppIoHandlerAdapter() {
				@Override
				public void sessionCreated(IoSession session) throws Exception {
					super.sessionCreated(session);
					// Vysper 0.7 offers a new stream STARTTLS only: the stream starts as if it were
					// encrypted, so the client is offered SASL PLAIN right away
					((SessionStateHolder) session.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER))
							.setState(SessionState.ENCRYPTED);
				}
			};
			xHandler.setServerRuntimeContext(mContext);
			mAcceptor = new NioSocketAcceptor();
			mAcceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			mAcceptor.getFilterChain().addLast("prolog", new IoFilterAdapter() {
				@Override
				public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
					// Vysper 0.7 marks a stream restart on the session from another thread than the one
					// writing, so now and then the XML prolog lands before <success/> instead of before
					// the new <stream:stream>: only a stream opener gets it
					if (request.getMessage() instanceof StanzaWriteInfo) {
						Stanza xStanza = ((StanzaWriteInfo) request.getMessage()).getStanza();
						request = new DefaultWriteRequest(new StanzaWriteInfo(xStanza, xStanza.getName().equals("stream")),
								request.getFuture(), request.getDestination());
					}
					next.filterWrite(session, request);
				}
			});
			mAcceptor.setHandler(xHandler);
			mAcceptor.setReuseAddress(true);
			mAcceptor.bind(new InetSocketAddress("127.0.0.1", 0));
			nPort = mAcceptor.getLocalAddress().getPort();
		}

		public void stop() {
			mAcceptor.unbind();
			mAcceptor.dispose();
		}
	}

	/**
	 * vcard-temp with the vCards kept in memory as elements: Vysper 0.7's own handler stores them
	 * as text and sends them back escaped, which no client can read.
	 */
	private static class AvatarModule extends VcardTempModule {
		@Override
		protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
			iqHandler = new VcardHandler();
			dictionary.add(new NamespaceHandlerDictionary("vcard-temp", iqHandler));
		}
	}

	private static class VcardHandler extends VcardTempIQHandler {
		private final Map<Entity, XMLElement> mCards = new HashMap<Entity, XMLElement>();

		@Override
		protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
			Entity xFrom = stanza.getFrom() != null ? stanza.getFrom() : session.getInitiatingEntity();
			synchronized (mCards) {
				mCards.put(xFrom.getBareJID(), stanza.getFirstInnerElement());
			}
			return StanzaBuilder.createIQStanza(null, xFrom, IQStanzaType.RESULT, stanza.getID()).build();
		}

		@Override
		protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
			Entity xFrom = stanza.getFrom() != null ? stanza.getFrom() : session.getInitiatingEntity();
			Entity xOwner = stanza.getTo() != null ? stanza.getTo() : xFrom;
			XMLElement xCard;
			synchronized (mCards) {
				xCard = mCards.get(xOwner.getBareJID());
			}
			StanzaBuilder xReply = StanzaBuilder.createIQStanza(stanza.getTo(), xFrom, IQStanzaType.RESULT, stanza.getID());
			if (xCard != null) {
				xReply.addPreparedElement(xCard);
			} else {
				xReply.startInnerElement("vCard", "vcard-temp").endInnerElement();
			}
			return xReply.build();
		}
	}
}
