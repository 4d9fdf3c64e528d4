package com.fenmefen.combadge;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the comspaces that carry invocations as packets (XMPP):
 * a channel is opened and answered under an id, each invocation
 * is sent under a session id and its reply is matched by that id.
 */
public abstract class PacketComspace extends AbstractComspace {
	protected int timeout = 10000; // ten seconds

	private Map<String, Initialization> openings = new ConcurrentHashMap<String, Initialization>();
	private Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	/** Asks the named object's side for a channel; the answer comes to handleOpen under init.id. */
	protected abstract void openChannel(String name, Initialization init);

	protected abstract void closeChannel(Object channel);

	/** Sends an invocation; the result comes to handleReply under session.id. */
	public abstract void sendInvocation(Object channel, String name, String method, Envelope args, Session session);

	/** One exchange awaiting its answer under a fresh id. */
	private static class Exchange {
		public final String id = UUID.randomUUID().toString();
		boolean answered;
	}

	protected static class Initialization extends Exchange {
		private Object channel;
	}

	protected static class Session extends Exchange {
		private Envelope result;
	}

	public InvokableProxy resolve(final String name) {
		Initialization init = new Initialization();
		openings.put(init.id, init);
		try {
			synchronized (init) {
				openChannel(name, init);
				waitFor(init);
			}
		} finally {
			openings.remove(init.id);
		}
		final Object channel = init.channel;
		if (channel == null) return null;
		return new InvokableProxy() {
			public Envelope invoke(String method, Envelope args) {
				Session session = new Session();
				sessions.put(session.id, session);
				try {
					synchronized (session) {
						sendInvocation(channel, name, method, args, session);
						waitFor(session);
						if (session.answered) return session.result;
					}
				} catch (RuntimeException e) {
					log(e);
				} finally {
					sessions.remove(session.id);
				}
				Envelope error = new Envelope();
				error.setString("error", CONNECTION_ERROR + name);
				return error;
			}

			public void close() throws IOException {
				closeChannel(channel);
			}
		};
	}

	// waits, holding its lock, up to timeout until the exchange is answered
	private void waitFor(Exchange awaited) {
		long end = System.currentTimeMillis() + timeout;
		long left;
		while (!awaited.answered && (left = end - System.currentTimeMillis()) > 0) {
			try {
				awaited.wait(left);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void handleOpen(String id, Object channel) {
		Initialization init = id == null ? null : openings.get(id);
		if (init == null) return;
		synchronized (init) {
			init.channel = channel;
			init.answered = true;
			init.notifyAll();
		}
	}

	protected void handleReply(String id, Envelope result) {
		Session session = id == null ? null : sessions.get(id);
		if (session == null) return;
		synchronized (session) {
			session.result = result;
			session.answered = true;
			session.notifyAll();
		}
	}

	protected void handleMessage(String name, Envelope message, String subject) {
		Receiver receiver = subscriptions.get(name);
		if (receiver != null) {
			receiver.receive(message, subject);
		}
	}

	protected Envelope handleInvocation(String name, String method, Envelope args) {
		Invokable object = registry.get(name);
		Envelope result = new Envelope();
		if (object == null) {
			result.setString("error", UNBOUND_ERROR + name);
			return result;
		}
		try {
			return object.invoke(method, args);
		} catch (Throwable t) {
			result.setString("error", INVOCATION_ERROR + t);
			return result;
		}
	}
}
