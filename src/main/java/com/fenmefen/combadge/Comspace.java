package com.fenmefen.combadge;

/**
 * An object communication environment.
 * Minimal protocol:
 *   bind()
 *   resolve()
 *   subscribe()
 */
public interface Comspace {
	public static String CONNECTION_ERROR = "Cannot connect to object: ";
	public static String UNBOUND_ERROR = "Object not found: ";
	public static String INVOCATION_ERROR = "Invocation error: ";

	public static String REMOTE_IP_HEADER = "remote_ip";

	/**
	 * @return non-null InvokableProxy if registered, null otherwise.
	 */
	public InvokableProxy resolve(String name);
	
	/**
	 * Makes the specified Invokable available under the given name.
	 * The object is accessible as an InvokableProxy.
	 * Binding a name that is already bound replaces the existing entry.
	 */
	public void bind(String name, Invokable object);
	
	/**
	 * Removes the binding for the given name.
	 */
	public void unbind(String name);
		
	/**
	 * 
	 * @param name non-null name of the target
	 * @param subject non-null protocol message to send
	 * @param message the message content
	 */
	public void tell(String name, String subject, Envelope message);

	/**
	 * Receive events posted under the specified name
	 */
	public void subscribe(String name, Receiver receiver);
	
	/**
	 * Unsubscribe from Comspace
	 */
	public void unsubscribe(String name, Receiver receiver);

	/**
	 * Prepare to use the Comspace
	 */
	public void start();
	
	/**
	 * Disable Comspace and release system resources.
	 */
	public void stop();
	
	/**
	 * @return true if the Comspace can send or receive messages
	 */
	public boolean isOnline();
}
