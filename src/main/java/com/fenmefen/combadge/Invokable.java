/*
 * Handles a call named by a verb, taking and returning an Envelope.
 */
package com.fenmefen.combadge;

public interface Invokable {
	public Envelope invoke(String verb, Envelope data);
}
