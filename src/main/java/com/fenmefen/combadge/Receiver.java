package com.fenmefen.combadge;

/**
 * Callback for messages told to a subscribed name.
 */
public interface Receiver {
	public void receive(Envelope message, String subject);
}
