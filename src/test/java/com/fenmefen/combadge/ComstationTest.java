/*
 * Drives the Comstation shell as separate JVM processes. Each Station starts one with its own
 * temporary home, a loopback address and the given words as arguments. It feeds the process's
 * standard input line by line, and a background thread moves standard output into a queue. type
 * sends a line, then consumes output until a line starts with the expected text, discarding
 * earlier lines. The tests cover configuring from words, and two stations that bind, resolve,
 * invoke, subscribe and tell across the network.
 */
package com.fenmefen.combadge;

import static com.fenmefen.combadge.InternetComspaceTest.freePort;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Runs Comstation shells as a user does, each in its own JVM (JXTA runs one peer a JVM). */
public class ComstationTest {

	static class Station {
		final Process process;
		final PrintStream in;
		final BlockingQueue<String> out = new LinkedBlockingQueue<String>();

		Station(String... words) throws Exception {
			String home = Files.createTempDirectory("station").toString();
			// The child runs with this test's Java home and class path; --add-opens opens
			// java.lang's internals to reflection inside the child.
			String[] command = { System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
					"-Dstation.home=" + home, "-Dstation.address=127.0.0.1", "-cp", System.getProperty("java.class.path"),
					"com.fenmefen.combadge.Comstation" };
			// Words are appended after the main class name, so they arrive as Comstation's program
			// arguments.
			String[] all = new String[command.length + words.length];
			System.arraycopy(command, 0, all, 0, command.length);
			System.arraycopy(words, 0, all, command.length, words.length);
			// Standard error goes to err.log in the station's home; only standard output is read
			// by the test.
			process = new ProcessBuilder(all).redirectError(new File(home, "err.log")).start();
			in = new PrintStream(process.getOutputStream(), true);
			new Thread() {
				public void run() {
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
						// Leading prompts, any run of "js> " or "  > ", are stripped so answers
						// can be matched by their start.
						for (String line; (line = reader.readLine()) != null;) out.add(line.replaceAll("^(js> |  > )+", ""));
					} catch (Exception e) {
					}
				}
			}.start();
		}

		/** Types a line, then waits for an output line that starts with the answer. */
		String type(String line, String answer) throws Exception {
			// A null line sends nothing and only waits, for output the station prints by itself,
			// such as its start-up message.
			if (line != null) in.println(line);
			// Each poll waits up to 90 seconds; lines that do not match are dropped, and 90
			// seconds of silence falls through to fail.
			for (String got; (got = out.poll(90, TimeUnit.SECONDS)) != null;)
				if (got.startsWith(answer)) return got;
			fail("no answer " + answer + " to " + line);
			return null;
		}
	}

	@Test
	public void wordsAreSettingsAndCommands() throws Exception {
		Station station = new Station("config", "edge", "tcp:9741", "http:9742", "seed:tcp://127.0.0.1:9701");
		// Config is given among the words, so the station reports its configuration without any
		// typed line.
		station.type(null, "Configured edge-9741 as EDGE");
		// type returns the whole matching line, which must list mode, tcp port, http port and
		// seeds joined by spaces.
		assertEquals("edge 9741 9742 tcp://127.0.0.1:9701",
				station.type("print([station.mode, station.tcp, station.http, station.seeds].join(' '))", "edge"));
		station.in.println("exit()");
		// Exit status 0 shows exit() ended the shell normally.
		assertEquals(0, station.process.waitFor());
	}

	@Test
	public void twoStationsBindResolveInvokeAndTell() throws Exception {
		String tcp = "" + freePort();
		// The relay starts first on a known port, because the edge names it as its seed.
		Station relay = new Station("relay", "tcp:" + tcp, "config", "start");
		relay.type(null, "Started relay-" + tcp);
		Station edge = new Station("edge", "tcp:" + freePort(), "seed:tcp://127.0.0.1:" + tcp, "start");
		edge.type(null, "Started edge-");
		try {
			// Waits until the relay's node list prints a line starting with edge-, showing the
			// edge joined through the seed.
			relay.type("nodes()", "edge-");
			edge.in.println("space.bind('echo', new Packages.com.fenmefen.combadge.Invokable({ invoke: function(verb, data) {"
					+ " var e = new Packages.com.fenmefen.combadge.Envelope(); e.setString('answer', verb + ' ' + data.getString('who')); return e; } }))");
			edge.type("sockets()", "[echo]");
			relay.in.println("var who = new Packages.com.fenmefen.combadge.Envelope(); who.setString('who', 'relay')");
			// The resolve and invoke run on the relay against the object bound on the edge; the
			// answer joins the verb and the who value.
			relay.type("'answer: ' + space.resolve('echo').invoke('hello', who).getString('answer')", "answer: hello relay");
			relay.in.println("space.subscribe('news', new Packages.com.fenmefen.combadge.Receiver({ receive: function(m, s) { print('got ' + s + ' ' + m.getString('who')); } }))");
			relay.type("inboxes()", "[news]");
			edge.in.println("var who = new Packages.com.fenmefen.combadge.Envelope(); who.setString('who', 'edge'); space.tell('news', 'greeting', who)");
			// A null line waits for the receiver's print on the relay after the edge's tell.
			relay.type(null, "got greeting edge");
			edge.in.println("exit()");
			relay.in.println("exit()");
			assertEquals(0, edge.process.waitFor());
			assertEquals(0, relay.process.waitFor());
		} finally {
			// Runs even when an assertion fails, so no station process is left behind.
			edge.process.destroyForcibly();
			relay.process.destroyForcibly();
		}
	}
}
