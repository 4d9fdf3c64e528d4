package com.fenmefen.combadge;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A plain-socket implementation of the Comspace interface.
 * Names are URIs whose host and port select the socket.
 * @see Comspace for syntax and semantics
 */

public class InternetComspace extends SocketComspace {
	@Override
	protected ServerSocket createServerSocket(String name) throws IOException {
		return new ServerSocket(getPort(name));
	}
	@Override
	protected Socket getSocket(String name) {
		if (-1 == getPort(name)) {
			return null;
		}
		try {
			return new Socket(getHost(name), getPort(name));
		} catch (IOException e) {
			return null;
		}
	}
	private String getHost(String name) {
		try {
			URI uri = new URI(name);
			return uri.getHost();
		} catch (URISyntaxException e) {
			return null;
		}
	}
	
	static int getPort(String name) {
		try {
			URI uri = new URI(name);
			return uri.getPort();
		} catch (URISyntaxException e) {
			return -1;
		}
	}

	public void start() {
		// nothing to start
	}
}
