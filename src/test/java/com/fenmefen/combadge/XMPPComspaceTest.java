/*
 * Runs two XMPPComspace stations, alice and bob, against an XMPP server on loopback port 5222 with
 * the domain localhost. It checks tell, bind, resolve, invoke, error envelopes and unbind as they
 * pass through that server. Each station logs in under its own name with a password built from
 * that name.
 */
package com.fenmefen.combadge;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.junit.Test;

/** Needs the loopback Prosody of xmpp/prosody.sh. */
public class XMPPComspaceTest {

	static XMPPComspace station(String name) {
		return new XMPPComspace(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"), "test", name, name, "secret-" + name);
	}

	@Test
	public void tellBindResolveInvokeThroughTheServer() throws Exception {
		XMPPComspace alice = station("alice"), bob = station("bob");
		alice.start();
		bob.start();
		// Polls every 100 ms, at most 200 times or about 20 seconds, until both stations report
		// online.
		for (int k = 0; k < 200 && !(alice.isOnline() && bob.isOnline()); k++) Thread.sleep(100);
		assertTrue(alice.isOnline() && bob.isOnline());

		final BlockingQueue<String> got = new ArrayBlockingQueue<String>(5);
		bob.subscribe("bob", new Receiver() {
			public void receive(Envelope message, String subject) {
				got.add(subject + ":" + message.getString("text"));
			}
		});
		Envelope msg = new Envelope();
		msg.setString("text", "h\u00e9llo");
		alice.tell("bob", "news", msg);
		// The é checks that non-ASCII text survives the trip through the server.
		assertEquals("news:h\u00e9llo", got.poll(10, TimeUnit.SECONDS));

		bob.bind("bob", InternetComspaceTest.echo);
		InvokableProxy proxy = alice.resolve("bob");
		assertEquals("h\u00e9llo", proxy.invoke("greet", msg).getString("text"));
		assertEquals("Invocation error: java.lang.IllegalStateException: boom", proxy.invoke("fail", msg).getString("error"));
		bob.unbind("bob");
		// The proxy kept after unbind still reaches bob, whose side answers that the object is not
		// found.
		assertEquals("Object not found: bob", proxy.invoke("greet", msg).getString("error"));
		proxy.close();

		alice.stop();
		bob.stop();
		// stop takes both stations offline.
		assertFalse(alice.isOnline() || bob.isOnline());
	}
}
