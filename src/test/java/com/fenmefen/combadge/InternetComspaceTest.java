package com.fenmefen.combadge;

import static org.junit.Assert.*;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class InternetComspaceTest {

	/**
	 * Binds port 0 so the system chooses a free port, then closes the socket and returns the
	 * number for a test to bind.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Answers with the verb, the text argument and the caller's address from REMOTE_IP_HEADER, and
	 * throws for the verb fail so tests can see how invocation errors come back.
	 */
	static Invokable echo = new Invokable() {
		public Envelope invoke(String verb, Envelope data) {
			if (verb.equals("fail")) throw new IllegalStateException("boom");
			Envelope e = new Envelope();
			e.setString("verb", verb);
			e.setString("text", data.getString("text"));
			e.setString("from", data.getString(Comspace.REMOTE_IP_HEADER));
			return e;
		}
	};

	/**
	 * The static flag records whether any Probe was ever deserialized.
	 */
	static class Probe implements Serializable {
		static boolean built;
		/**
		 * Runs only when an instance is read back by Java deserialization.
		 */
		private void readObject(ObjectInputStream in) {
			built = true;
		}
	}

	@Test
	public void bindResolveInvokeAndErrors() throws Exception {
		InternetComspace server = new InternetComspace(), client = new InternetComspace();
		String name = "tcp://127.0.0.1:" + freePort();
		server.bind(name, echo);
		InvokableProxy proxy = client.resolve(name);
		Envelope args = new Envelope();
		args.setString("text", "hi");
		Envelope result = proxy.invoke("greet", args);
		assertEquals("greet", result.getString("verb"));
		assertEquals("hi", result.getString("text"));
		assertTrue(result.getString("from").contains("127.0.0.1"));
		assertEquals("Invocation error: java.lang.IllegalStateException: boom", proxy.invoke("fail", args).getString("error"));
		assertTrue(client.getMeter().getByteCount() > 0);
		// Both sides must have counted the same number of bytes for the exchanges.
		assertEquals(client.getMeter().getByteCount(), server.getMeter().getByteCount());
		// Connects directly to the port parsed from the name and writes a String and a Probe
		// instead of an Envelope.
		Socket peer = new Socket("127.0.0.1", InternetComspace.getPort(name)); // a peer that sends no Envelope
		ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
		out.writeObject("greet");
		out.writeObject(new Probe());
		out.flush();
		// read returns -1: the server closed the connection without answering.
		assertEquals(-1, peer.getInputStream().read());
		// The Probe was never deserialized, so the server dropped the stream before reading that
		// object.
		assertFalse(Probe.built);
		peer.close();

		// a proxy that outlives the binding: its server side no longer finds the object
		server.unbind(name);
		assertEquals("Object not found: " + name, proxy.invoke("greet", args).getString("error"));
		proxy.close();
		assertNull(client.resolve(name)); // the port is free again
		server.bind(name, echo);
		server.stop();
		// After stop nothing listens on the port, so resolve returns null.
		assertNull(client.resolve(name));
	}

	@Test
	public void tellReachesTheSubscriberUntilUnsubscribed() throws Exception {
		InternetComspace listener = new InternetComspace(), sender = new InternetComspace();
		String name = "tcp://127.0.0.1:" + freePort();
		final BlockingQueue<String> got = new ArrayBlockingQueue<String>(5);
		listener.subscribe(name, new Receiver() {
			public void receive(Envelope message, String subject) {
				got.add(subject + ":" + message.getString("text"));
			}
		});
		Envelope msg = new Envelope();
		msg.setString("text", "hello");
		sender.tell(name, "news", msg);
		assertEquals("news:hello", got.poll(5, TimeUnit.SECONDS));
		// Passing null as the receiver still removes the subscription, as the next tell shows.
		listener.unsubscribe(name, null);
		sender.tell(name, "news", msg);
		// Half a second with nothing delivered shows the tell no longer reaches the listener.
		assertNull(got.poll(500, TimeUnit.MILLISECONDS));
		listener.stop();
	}
}
