package com.fenmefen.combadge;

/**
 * A composite implementation of the Comspace interface.
 * Other Comspace implementations are selected as a function of the name:
 *   HTTP        names starting with "http"
 *   Internet    other names containing ':'
 *   Primary     all remaining names
 */
public class CompositeComspace implements Comspace {
	private Comspace primary;
	private Comspace internet;
	private Comspace http;

	public CompositeComspace(Comspace primary) {
		this.primary = primary;
		this.internet = new InternetComspace();
		this.http = new HttpComspace();
	}
	
	public Comspace getInternet() {
		return internet;
	}
	
	public Comspace getPrimary() {
		return this.primary;
	}
	
	public void bind(String name, Invokable object) {
		getSpace(name).bind(name, object);
	}

	public InvokableProxy resolve(String name) {
		return getSpace(name).resolve(name);
	}

	public void start() {
		this.primary.start();
		this.internet.start();
		//http lazily starts
	}

	public void stop() {
		this.primary.stop();
		this.internet.stop();
		this.http.stop();
	}

	public void subscribe(String name, Receiver receiver) {
		getSpace(name).subscribe(name, receiver);
	}

	public void tell(String name, String subject, Envelope msg) {
		getSpace(name).tell(name, subject, msg);
	}

	public void unbind(String name) {
		getSpace(name).unbind(name);
	}

	public void unsubscribe(String name, Receiver receiver) {
		getSpace(name).unsubscribe(name, receiver);
	}

	public boolean isOnline() {
		if (!primary.isOnline() && !internet.isOnline()) {
			return false;
		}
		return true;
	}
	
	private Comspace getSpace(String name) {
		if (name.startsWith("http")) {
			return http;
		}
		return name.indexOf(":") == -1 ? primary : internet;
	}
}
