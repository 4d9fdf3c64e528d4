package com.fenmefen.combadge;

import static com.fenmefen.combadge.InternetComspaceTest.echo;
import static com.fenmefen.combadge.InternetComspaceTest.freePort;
import static org.junit.Assert.*;

import org.junit.Test;

public class CompositeComspaceTest {

	/** The caller's primary comspace: it keeps what reaches it. */
	static class Primary extends AbstractComspace {
		/**
		 * Each recorded call appends its word, the name if any, and a semicolon.
		 */
		String calls = "";
		boolean online = false;

		public InvokableProxy resolve(String name) {
			calls += "resolve " + name + ";";
			// Returning null means a plain name never resolves through this stub.
			return null;
		}

		public void tell(String name, String subject, Envelope message) {
			calls += "tell " + name + ";";
		}

		public void start() {
			calls += "start;";
		}

		public void stop() {
			calls += "stop;";
		}

		public boolean isOnline() {
			return online;
		}
	}

	@Test
	public void namesChooseTheComspace() throws Exception {
		Primary primary = new Primary();
		CompositeComspace space = new CompositeComspace(primary);
		space.start();
		assertTrue(space.isOnline()); // the internet part is always online
		String tcp = "tcp://127.0.0.1:" + freePort(), http = "http://127.0.0.1:" + freePort();
		space.bind("plain", echo);
		space.bind(tcp, echo);
		space.bind(http, echo);
		assertSame(echo, primary.registry.get("plain"));
		// The tcp name is served by the internet part, so the primary's registry never sees it.
		assertFalse(primary.registry.containsKey(tcp));
		Envelope args = new Envelope();
		args.setString("text", "x");
		assertEquals("x", new InternetComspace().resolve(tcp).invoke("m", args).getString("text"));
		assertEquals("x", new HttpComspace().resolve(http).invoke("m", args).getString("text"));
		assertNull(space.resolve("other"));
		space.tell("other", "s", args);
		space.stop();
		// bind is not overridden in Primary and so leaves no entry; the string shows start, the
		// one resolve, the one tell and stop, in that order.
		assertEquals("start;resolve other;tell other;stop;", primary.calls);
		assertNull(new InternetComspace().resolve(tcp)); // stop reached the internet part
		// After stop the http name still resolves to a proxy, but invoking it returns a connection
		// error envelope, whereas the tcp name resolves to null.
		assertEquals("Cannot connect to object: " + http, new HttpComspace().resolve(http).invoke("m", args).getString("error"));
	}
}
