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
	@Override
	protected void sendMessage(String name, String subject, byte[] bytes) throws IOException{
		InvokableProxy proxy = resolve(name);
		if (proxy != null) {
			proxy.invoke(subject, toEnvelope(bytes));
		}
	}

	@Override
	protected void internalSubscribe(String name, final Receiver receiver) {
		super.bind(messenger(name), new Invokable() {
			public Envelope invoke(final String method, final Envelope args) {
				new Thread(new Runnable() {
					public void run() {
						Thread.currentThread().setName("Internet Messenger");
						receiver.receive(args, method);
					}
				}).start();
				return null;
			}
		});
	}

	@Override
	protected void internalUnsubscribe(String name, Receiver receiver) {
		super.unbind(messenger(name));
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
	
		private String messenger(String name) {
		return "messenger-" + name;
	}
}
