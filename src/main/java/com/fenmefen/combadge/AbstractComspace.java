/*
 * Keeps local name-to-Invokable bindings and name-to-Receiver subscriptions in synchronized maps,
 * and gives subclasses hook methods that run while the same map lock is held. Each bind or
 * subscribe first removes any earlier entry for the name, so the remove hook sees the old entry
 * before the add hook sees the new one.
 */
package com.fenmefen.combadge;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractComspace implements Comspace {
	/** Local bindings: name->Invokable */
	protected Map<String, Invokable> registry = Collections.synchronizedMap(new HashMap<String, Invokable>());
	/** Local subscriptions: name->Receiver */
	protected Map<String, Receiver> subscriptions = Collections.synchronizedMap(new HashMap<String, Receiver>());

	public final void bind(String name, Invokable object) {
		synchronized (registry) {
			// The lock is reentrant, so this nested unbind runs the unbind hook for an earlier
			// binding before the replacement is stored.
			unbind(name);
			registry.put(name, object);
			internalBind(name, object);
		}
	}

	public final void unbind(String name) {
		synchronized (registry) {
			internalUnbind(name);
			registry.remove(name);
		}
	}

	public final void subscribe(String name, Receiver receiver) {
		synchronized (subscriptions) {
			// The old entry's receiver is not passed on; the unsubscribe hook gets null here.
			unsubscribe(name, null);
			subscriptions.put(name, receiver);
			internalSubscribe(name, receiver);
		}
	}

	public final void unsubscribe(String name, Receiver receiver) {
		synchronized (subscriptions) {
			internalUnsubscribe(name, receiver);
			subscriptions.remove(name);
		}
	}

	public boolean isOnline() {
		return true;
	}

	public Set<String> getSubscriptionNames() {
		// Returns a copy, so callers can't change the subscriptions through it.
		return new HashSet<String>(subscriptions.keySet());
	}

	/*-----------------------------------------------------------------
	 * PROTECTED METHODS
	 *-----------------------------------------------------------------*/
	protected void internalBind(String name, Invokable object) {
	}

	protected void internalUnbind(String name) {
	}

	protected void internalSubscribe(String name, Receiver receiver) {
	}

	protected void internalUnsubscribe(String name, Receiver receiver) {
	}

	protected Object log(Object o) {
		return o;
	}
}
