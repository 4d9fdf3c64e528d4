package com.fenmefen.combadge;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * A comspace implementation to use XMPP servers
 */
public class XMPPComspace extends PacketComspace {
	XMPPConnection conn = null;
	String name = null;
	// smack listeners we'll add
	private PacketListener invocationListener;
	private PacketListener messageListener;
	private PacketListener replyListener;
	private PacketListener connectionListener;
	private String namespace;
	private String password;
	private String username;
	private ConnectionConfiguration config;
	private static final String RESOURCE = "combadge";

	private Thread reconnector = null;
	private volatile boolean running = false;

	// keep the connection to the server alive
	public void maintainConnection() {
		try {
			if (!conn.isConnected() || !conn.isAuthenticated()) {
				conn.disconnect();
				conn.connect();
				log("Connected");
			}
			addListeners();
			try {
				if (!conn.isAuthenticated()) {
					login();
					log("Logged in");
				}
			} catch (Exception e) {
				register();
				log("Registered");
				if (config.isSASLAuthenticationEnabled()) {
					conn.disconnect();
					conn.connect();
					addListeners();
				}
				login();
				log("Logged in after registration");
			}
		} catch (Exception e) {
			log(e);
		}
	}

	// log into the XMPP server
	private void login() throws XMPPException {
		conn.login(raw(namespace, username), password, RESOURCE, true);
	}

	// register a user name on the XMPP server
	private void register() throws XMPPException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		conn.getAccountManager().createAccount(raw(namespace, username),	password, map);
	}

	public XMPPComspace(ConnectionConfiguration config, String namespace, String name, String username, String password) {
		this.config = config;
		this.namespace = namespace;
		this.name = name;
		this.username = username;
		this.password = password;
		createListeners();
		conn = new XMPPConnection(config);
	}

	/**
	 * Starts the XMPP service. Uses a background thread to ensure that the connection is established and maintained.
	 */
	public void start() {
		running = true;
		reconnector = new Thread(new Runnable() {
			public void run() {
				while (running) {
					maintainConnection();
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		reconnector.setName("XMPP Reconnector");
		reconnector.start();
	}

	/**
	 * Stops the XMPP service.
	 */
	public void stop() {
		running = false;
		reconnector.interrupt();
		try {
			reconnector.join(timeout);
		} catch (InterruptedException e) {
		}
		reconnector = null;
		if (conn.isConnected()) {
			conn.removePacketListener(invocationListener);
			conn.removePacketListener(replyListener);
			conn.removePacketListener(messageListener);
			conn.removePacketListener(connectionListener);
		}
		conn.disconnect();
	}

	// create packet listeners to process the various packets that can come in
	private void createListeners() {
		// we check type=message, note the message and pass it to handlers
		messageListener = new PacketListener() {
			public void processPacket(Packet packet) {
				String receiverName = (String) packet.getProperty("receiver");
				Envelope msg = (Envelope) packet.getProperty("message");
				String subject = ((Message) packet).getSubject();
				handleMessage(receiverName, msg, subject);
			}
		};
		// we check type=invocation, make the requested invocation and respond with a result
		invocationListener = new PacketListener() {
			public void processPacket(Packet packet) {
				Message msg = (Message) packet;
				String objectName = (String) msg.getProperty("object");
				Envelope args = (Envelope) msg.getProperty("args");
				Envelope result = handleInvocation(objectName, (String) msg.getProperty("method"), args);
				Message resultMessage = new Message();
				resultMessage.setProperty("type", "result");
				resultMessage.setTo((msg.getFrom()));
				resultMessage.setFrom(msg.getTo());
				resultMessage.setThread(msg.getThread());
				resultMessage.setProperty("result", result);
				send(resultMessage);
			}
		};
		// we process the connection exchange: answer a connect, or hand the connection over keyed by the thread-id
		connectionListener = new PacketListener() {
			public void processPacket(Packet packet) {
				Message in = (Message) packet;
				if ("connect".equals(in.getProperty("type"))) {
					Message reply = new Message();
					reply.setTo(in.getFrom());
					reply.setFrom(in.getTo());
					reply.setThread(in.getThread());
					reply.setProperty("type", "connected");
					send(reply);
				} else if ("connected".equals(in.getProperty("type"))) {
					handleOpen(in.getThread(), conn);
				}
			}
		};
		// we check type=result, then hand it off properly
		replyListener = new PacketListener() {
			public void processPacket(Packet packet) {
				handleReply(((Message) packet).getThread(), (Envelope) packet.getProperty("result"));
			}
		};
	}

	// ensures our listeners are established on the underlying connection
	private void addListeners() {
		conn.addPacketListener(messageListener, new PacketFilter() {
			public boolean accept(Packet packet) {
				return "message".equals(packet.getProperty("type"));
			}
		});
		conn.addPacketListener(connectionListener, new PacketFilter() {
			public boolean accept(Packet packet) {
				String type = (String) packet.getProperty("type");
				if (type == null)
					type = "unknown";
				if ("connect".equals(type) || "connected".equals(type))
					return true;
				return false;
			}
		});
		conn.addPacketListener(invocationListener, new PacketFilter() {
			public boolean accept(Packet packet) {
				return "invocation".equals(packet.getProperty("type"));
			}
		});
		conn.addPacketListener(replyListener, new PacketFilter() {
			public boolean accept(Packet packet) {
				if ("result".equals(packet.getProperty("type")) && packet instanceof Message)
					return true;
				return false;
			}
		});

	}

	/**
	 * Gets a reference to the underlying XMPP connection.
	 * 
	 * @return A reference to the connection to the XMPP server.
	 */
	public XMPPConnection connection() {
		return conn;
	}

	/**
	 * Gets the online status of the XMPP service.
	 * 
	 * @return True iff the service is connected to the XMPP server.
	 */
	public boolean isOnline() {
		if (conn.isConnected() && conn.isAuthenticated()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends a message to the specified receiver.
	 * 
	 * @param name
	 *            The name of the receiver whose subscribers are to be told.
	 * @param subject
	 *            The subject of the message.
	 * @param msg
	 *            The envelope with the contents of the message.
	 */
	public void tell(String name, String subject, Envelope msg) {
		Message packet = new Message();
		packet.setProperty("type", "message");
		packet.setFrom(xmppName(this.name));
		packet.setTo(xmppName(name));
		packet.setProperty("receiver", name);
		packet.setSubject(subject);
		packet.setProperty("message", msg);
		send(packet);
	}

	private boolean send(Packet packet) {
		try {
			conn.sendPacket(packet);
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	@Override
	protected void openChannel(String name, Initialization init) {
		Message msg = new Message();
		msg.setProperty("type", "connect");
		msg.setTo(xmppName(name));
		msg.setFrom(xmppName(this.name));
		msg.setThread(init.id);
		send(msg);
	}

	@Override
	protected void closeChannel(Object channel) {
		// NOTE: we don't close _things_ in XMPP
	}

	@Override
	public void sendInvocation(Object channel, String name, String method, Envelope args, Session session) {
		Message invocation = new Message();
		invocation.setProperty("type", "invocation");
		invocation.setTo(xmppName(name));
		invocation.setFrom(xmppName(this.name));
		invocation.setThread(session.id);
		invocation.setProperty("object", name);
		invocation.setProperty("method", method);
		invocation.setProperty("args", args);
		((XMPPConnection) channel).sendPacket(invocation);
	}

	// the raw identifier for the user
	private static String raw(String namespace, String s) {
		return namespace + "-" + s;
	}

	// converts name into requisite format for XMPP to use for routing
	private String xmppName(String n) {
		return raw(namespace, n) + "@" + conn.getServiceName() + "/" + RESOURCE;
	}

}
