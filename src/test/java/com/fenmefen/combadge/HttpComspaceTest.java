/*
 * Exercises HttpComspace end to end over loopback, and the two https socket factories against a
 * local TLS server. One pair of comspaces binds the shared echo object and calls it through a
 * proxy, covering non-ASCII and binary values, error envelopes, names with paths, stopping and
 * rebinding. Another pair checks that tell delivers a message and its subject. The last test makes
 * a self-signed certificate with keytool and serves it; the strict factory must fail against it
 * and the easy one must connect.
 */
package com.fenmefen.combadge;

import static com.fenmefen.combadge.InternetComspaceTest.echo;
import static com.fenmefen.combadge.InternetComspaceTest.freePort;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class HttpComspaceTest {

	@Test
	public void bindResolveInvokeAndErrorsOverHttp() throws Exception {
		HttpComspace server = new HttpComspace(), client = new HttpComspace();
		String name = "http://127.0.0.1:" + freePort();
		server.bind(name, echo);
		InvokableProxy proxy = client.resolve(name);
		Envelope args = new Envelope();
		args.setString("text", "h\u00e9");
		// Byte 0, CR, LF and -1 test that the transport carries arbitrary bytes unchanged.
		args.setBytes("raw", new byte[] { 0, 13, 10, -1 });
		Envelope result = proxy.invoke("greet", args);
		assertEquals("greet", result.getString("verb"));
		assertEquals("h\u00e9", result.getString("text"));
		// echo returns the REMOTE_IP_HEADER value the server supplies, here the loopback address.
		assertEquals("127.0.0.1", result.getString("from"));
		assertEquals("Invocation error: java.lang.IllegalStateException: boom", proxy.invoke("fail", args).getString("error"));
		// Resolving an unbound path still yields a proxy; the missing name is reported only when
		// invoked.
		assertEquals("Object not found: " + name + "/other", client.resolve(name + "/other").invoke("x", args).getString("error"));
		server.bind(name + "/echo", echo); // a name with a path: the verb stays the verb
		assertEquals("greet", client.resolve(name + "/echo").invoke("greet", args).getString("verb"));
		assertNotNull(client.resolve("http://127.0.0.1/")); // no port: the scheme's own
		server.stop();
		// The proxy outlives the stopped server, and each call reports the failure as an error
		// envelope naming the object.
		assertEquals("Cannot connect to object: " + name, proxy.invoke("greet", args).getString("error"));
		server.bind(name, echo); // a stopped server's port serves again
		assertEquals("greet", proxy.invoke("greet", args).getString("verb"));
		server.stop();
	}

	@Test
	public void tellOverHttp() throws Exception {
		HttpComspace listener = new HttpComspace(), sender = new HttpComspace();
		String name = "http://127.0.0.1:" + freePort();
		final BlockingQueue<Envelope> got = new ArrayBlockingQueue<Envelope>(5);
		listener.subscribe(name, new Receiver() {
			public void receive(Envelope message, String subject) {
				// The subject is written into the message so one queue entry carries both to the
				// test thread.
				message.setString("subject", subject);
				got.add(message);
			}
		});
		Envelope msg = new Envelope();
		msg.setBytes("raw", new byte[] { 1, 2, 3 });
		sender.tell(name, "news", msg);
		// poll gives null after 5 seconds, and the next line would then fail on it.
		Envelope in = got.poll(5, TimeUnit.SECONDS);
		assertEquals("news", in.getString("subject"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, in.getBytes("raw"));
		listener.stop();
	}

	@Test
	public void strictFactoryRefusesASelfSignedCertificateAndEasyAccepts() throws Exception {
		File store = File.createTempFile("self", ".p12");
		// The temporary file is removed so keytool creates the keystore at that path itself.
		store.delete();
		store.deleteOnExit();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2").inheritIO().start().waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the defaults; only the server's key matters
		// here.
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, read back later with getLocalPort.
		final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
		new Thread() {
			public void run() {
				// Accepts and handshakes repeatedly; a failed handshake is ignored so the next
				// client is served, and closing the socket ends the loop.
				while (!server.isClosed()) try {
					((SSLSocket) server.accept()).startHandshake();
				} catch (IOException e) {
				}
			}
		}.start();
		try {
			// The default trust store lacks the self-signed certificate, so the strict handshake
			// throws an IOException.
			new SSLFactories.StrictSSLProtocolSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
			fail("a self-signed certificate was trusted");
		} catch (IOException expected) {
		}
		// The easy factory accepts the single valid certificate, and skips host-name checking.
		SSLSocket easy = (SSLSocket) new SSLFactories.EasySSLProtocolSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
		// The peer certificate in the session is the one keytool generated.
		assertEquals("CN=127.0.0.1", ((java.security.cert.X509Certificate) easy.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
		easy.close();
		server.close();
	}
}
