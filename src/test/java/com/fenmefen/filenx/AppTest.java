/*
 * Checks the filenx application's JRuby side. A Ruby runtime that loads jrubyapp.rb must install
 * an Application instance whose evaluate and invoke methods run Ruby code. The app started from
 * app/start.rb must serve its UI and DWR script on a chosen port to loopback and answer 403 to
 * another local IPv4 address. Both tests leave no Application instance behind, the first by
 * clearing it and the second by quitting the app.
 */
package com.fenmefen.filenx;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeNotNull;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class AppTest {

	@Test
	public void rubyAppServesTheApplicationFacade() {
		Start.initializeRuntime(new String[0]).evalScriptlet("require 'jrubyapp.rb'");
		// A Ruby Integer comes back as a Java Long.
		assertEquals(3L, Application.evaluate("1 + 2"));
		assertTrue(Application.evaluate("Time.now") instanceof Date);
		// The map values are strings, so the expression converts them with to_i before adding,
		// giving 5.
		assertEquals(5L, Application.invoke1("a.to_i + b.to_i", Map.of("a", "2", "b", "3")));
		// With only two maps the third word comes back as none.
		assertEquals("x y none", Application.invoke2("echo", Map.of("q", "x"), Map.of("s", "y")));
		assertEquals("x y z", Application.invoke3("echo", Map.of("q", "x"), Map.of("s", "y"), Map.of("c", "z")));
		// a new runtime replaces the instance left by the last one
		Start.initializeRuntime(new String[0]).evalScriptlet("require 'jrubyapp.rb'");
		assertEquals("ok", Application.evaluate("'ok'"));
		Application.clearInstance();
	}

	@Test
	public void uiAnswersLoopbackAndRefusesOtherAddresses() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// The chosen port is passed to the app through the ui.port system property before it
		// starts.
		System.setProperty("ui.port", "" + port);
		final boolean[] ran = new boolean[1];
		// runRuby blocks until the app ends, so it runs on its own thread; its result is handed
		// back through the one-element array.
		Thread app = new Thread() {
			public void run() {
				ran[0] = Start.runRuby("app/start.rb", new String[0]);
			}
		};
		app.start();
		String page = "http://127.0.0.1:" + port + "/ui/index.html";
		// Polls every 100 ms, up to 300 times or 30 seconds, until the page answers; status gives
		// -1 while nothing listens.
		for (int k = 0; k < 300 && status(page) < 0; k++) Thread.sleep(100);
		assertEquals(200, status(page));
		assertEquals(200, status("http://127.0.0.1:" + port + "/dwr/interface/Application.js"));
		InetAddress other = null;
		// Keeps the last non-loopback IPv4 address found, or null if the host has none.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
				if (!a.isLoopbackAddress() && a instanceof Inet4Address) other = a;
		try {
			// Without such an address the rest is skipped as an assumption failure, but the
			// finally block still stops the app.
			assumeNotNull(other);
			assertEquals(403, status("http://" + other.getHostAddress() + ":" + port + "/ui/index.html"));
		} finally {
			// Evaluating quit ends the app, so runRuby returns and the join can finish.
			Application.evaluate("quit");
			app.join(20000);
		}
		assertTrue(ran[0]);
		// Quitting also cleared the Application instance.
		assertNull(Application.getInstance());
	}

	/**
	 * Returns the status code of a GET, or -1 when the connection or request fails.
	 */
	static int status(String url) {
		try {
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
		} catch (Exception e) {
			return -1;
		}
	}
}
