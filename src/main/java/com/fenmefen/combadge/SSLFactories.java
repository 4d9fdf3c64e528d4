/*
 * Supplies commons-httpclient with TLS sockets at two levels of checking. Each request for a
 * socket first opens a plain TCP connection. It then wraps that connection in an SSLSocket built
 * from the subclass's context, sets the subclass's endpoint identification, and completes the
 * handshake before returning. The strict factory keeps the JDK default context and HTTPS host-name
 * checking. The easy one defers to the default trust checks, accepts a failing chain when it holds
 * a single currently valid certificate, and turns host-name checking off.
 */
package com.fenmefen.combadge;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The https socket factories that HttpComspace registers with commons-httpclient.
 */
public class SSLFactories {

	/** Connects, then layers TLS over the connection. */
	static abstract class SSLProtocolSocketFactory implements SecureProtocolSocketFactory {
		/**
		 * Gives the context whose socket factory wraps each connection; a GeneralSecurityException
		 * from building it is rethrown as an IOException by the layering method below.
		 */
		protected abstract SSLContext context() throws GeneralSecurityException;
		/**
		 * Endpoint identification algorithm set on every socket before its handshake; null
		 * disables host-name matching.
		 */
		protected abstract String hostCheck();

		public Socket createSocket(String host, int port) throws IOException {
			// No local address, port 0 and no params: the system picks the local end and the
			// connect waits without a time limit.
			return createSocket(host, port, null, 0, null);
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
			return createSocket(host, port, localAddress, localPort, null);
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
			Socket plain = new Socket();
			// With a null address and port 0 the bind lets the system choose both.
			plain.bind(new InetSocketAddress(localAddress, localPort));
			// A timeout of 0 means wait without limit, which is what a null params gives.
			plain.connect(new InetSocketAddress(host, port), params == null ? 0 : params.getConnectionTimeout());
			// autoClose is true, so closing the returned TLS socket also closes this plain one.
			return createSocket(plain, host, port, true);
		}

		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			SSLSocket ssl;
			try {
				ssl = (SSLSocket) context().getSocketFactory().createSocket(socket, host, port, autoClose);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			// The host check is set before startHandshake so it applies to this handshake;
			// handshaking here makes a certificate or host failure surface as an IOException from
			// createSocket rather than on the first read or write.
			SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm(hostCheck());
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			return ssl;
		}
	}

	/** The JDK's certificate checks, and the host name must match the certificate. */
	public static class StrictSSLProtocolSocketFactory extends SSLProtocolSocketFactory {
		protected SSLContext context() throws GeneralSecurityException {
			return SSLContext.getDefault();
		}

		protected String hostCheck() {
			return "HTTPS";
		}
	}

	/** Also accepts a self-signed certificate, and any host name. */
	public static class EasySSLProtocolSocketFactory extends SSLProtocolSocketFactory {
		protected SSLContext context() throws GeneralSecurityException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JDK's default trusted certificates.
			factory.init((KeyStore) null);
			// Only the first trust manager is used and is assumed to be an X509TrustManager.
			final X509TrustManager standard = (X509TrustManager) factory.getTrustManagers()[0];
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					standard.checkClientTrusted(chain, authType);
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// When the standard checks reject a chain, it is still accepted if it holds
					// exactly one certificate and that certificate is within its validity period;
					// a longer chain rethrows the original error.
					try {
						standard.checkServerTrusted(chain, authType);
					} catch (CertificateException e) {
						if (chain.length != 1) throw e;
						// Throws CertificateExpiredException or CertificateNotYetValidException
						// outside the validity period, which fails the handshake.
						chain[0].checkValidity();
					}
				}

				public X509Certificate[] getAcceptedIssuers() {
					return standard.getAcceptedIssuers();
				}
			} }, null);
			return context;
		}

		protected String hostCheck() {
			return null;
		}
	}
}
