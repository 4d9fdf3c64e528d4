package com.fenmefen.combadge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jxta.socket.JxtaSocketAddress;
import net.jxta.util.CountingInputStream;
import net.jxta.util.CountingOutputStream;

public abstract class SocketComspace extends AbstractComspace {
	private Commeter meter = new Commeter();
	/** What a peer may send to a bound object: the method name and an Envelope of byte arrays. */
	private static final ObjectInputFilter INVOCATION_CLASSES = ObjectInputFilter.Config.createFilter(
			"java.lang.String;com.fenmefen.combadge.Envelope;java.util.HashMap;java.util.Map$Entry;!*");

	protected abstract ServerSocket createServerSocket(String name) throws IOException;
	protected abstract Socket getSocket(String name);
	
	protected int timeout = 10000; // ten seconds
	protected Map<String,Listener> workers = new HashMap<String,Listener>();
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	protected void internalBind(String name, Invokable object) {
		Listener worker = new Listener(name);
		workers.put(name, worker);
		worker.start();
	}

	public void internalUnbind(String name) {
		Listener worker = workers.remove(name);
		if (worker == null) return;
		worker.running = false;
		try {
			worker.socket.close();
		} catch (Exception e) {
			JxtaUtil.p(e);
		}
		try {
			worker.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Stops all listening for clients and for objects.
	 * For each bound object, calls unbind.
	 * For each subscription, calls unsubscribe.
	 */
	public void stop() {
		Set<String> subscribers = new HashSet<String>(subscriptions.keySet());
		Set<String> names = new HashSet<String>(registry.keySet());
		for (String s : subscribers)
			unsubscribe(s, null);
		for (String s : names)
			unbind(s);
	}

	public Commeter getMeter() {
		return meter;
	}

	/**
	 * Obtains a proxy for the named object.
	 * @param name
	 * @return An @InvocableProxy@ for the named object; may be @null@.
	 */
	public InvokableProxy resolve(final String name) {
		final Socket socket = getSocket(name); 
		if (socket == null) return null;
		
		// a glob to pass for an Invocable proxy
		return new InvokableProxy() {
			public Envelope invoke(String method, Envelope args) {
				ObjectOutputStream oos;
				ObjectInputStream ois;
				CountingInputStream incoming = null;
				CountingOutputStream outgoing = null;
				try {
					outgoing = new CountingOutputStream(socket.getOutputStream());
					oos = new ObjectOutputStream(outgoing);
					oos.writeObject(method);
					oos.writeObject(args);
					oos.flush();
					incoming = new CountingInputStream(socket.getInputStream());
					ois = new ObjectInputStream(incoming);
					return (Envelope) ois.readObject();
				} catch (IOException e) {
					Envelope r = new Envelope();
					r.setString("error", CONNECTION_ERROR+name);
					return r;
				} catch (ClassNotFoundException e) {
					throw new Error(e);
				} finally {
					if (incoming != null)
						getMeter().note(incoming.getBytesRead());
					if (outgoing != null)
						getMeter().note(outgoing.getBytesWritten());
				}
			}
			public void close() {
				new JxtaCloser("Caller", socket).start();
			}
		};
	}
	
	/**
	 * Sends a message to the named receiver.
	 * @param name
	 * @param subject
	 * @param msg
	 */
	public void tell(String name, String subject, Envelope msg) {
		try {
		byte[] bytes = toBytes(msg);
		getMeter().note(bytes.length);
		sendMessage(name, subject, bytes);
		} catch (Exception e) {
			JxtaUtil.p(e);
		}
	}

	/**
	 * Hands a told message to the messenger that subscribe() bound for the name.
	 */
	protected void sendMessage(String name, String subject, byte[] bytes) throws IOException{
		InvokableProxy proxy = resolve(messenger(name));
		if (proxy != null) {
			proxy.invoke(subject, toEnvelope(bytes));
			proxy.close();
		}
	}

	@Override
	protected void internalSubscribe(String name, final Receiver receiver) {
		super.bind(messenger(name), new Invokable() {
			public Envelope invoke(final String method, final Envelope args) {
				new Thread(new Runnable() {
					public void run() {
						Thread.currentThread().setName("Messenger");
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

	private String messenger(String name) {
		return "messenger-" + name;
	}

	/**
	 * @return the names this comspace listens on.
	 */
	public Set<String> getListenerNames() {
		return new HashSet<String>(workers.keySet());
	}

	/**
	 * Serializes an object, returning an array of bytes.
	 * @param o The object to serialize.
	 * @return The serialized form of the object.
	 */
	protected byte[] toBytes(Object o) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(o);
			oos.close();
			bytes.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	/**
	 * Deserializes an array of bytes, returning the object represented thereby.
	 * @param bytes The array of bytes to deserialize.
	 * @return The de-serialized object.
	 */
	protected Envelope toEnvelope(byte bytes[]) {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		try {
			ObjectInputStream ois = new ObjectInputStream(bis);
			return (Envelope) ois.readObject();
		} catch (IOException e) {
			throw new Error(e);
		} catch (ClassNotFoundException e) {
			throw new Error(e);
		}
	}

	/**
	 * Delivers a message, given its constituent bytes.
	 * @param name The name of the receiver.
	 * @param bytes The serialized message object.
	 * @param subject The subject of the message.
	 */
	protected void deliverMessage(String name, byte[] bytes, String subject) {
		Receiver re = subscriptions.get(name);
		if (re != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = null;
			Envelope env;
			try {
				ois = new ObjectInputStream(in);
				env = (Envelope) ois.readObject();
			} catch (IOException e) {
				throw new Error(e);
			} catch (ClassNotFoundException e) {
				throw new Error(e);
			} finally {
				JxtaUtil.close(ois);
				JxtaUtil.close(in);
			}
			re.receive(env, subject);
		}
	}
	
	public class Handler extends Thread {
		private Socket socket;
		private String name;
		public Handler(Socket socket, String name) {
			this.socket = socket;
			this.name = name;
			SocketAddress remote = socket.getRemoteSocketAddress();
			String id = remote.toString();
			if (remote instanceof JxtaSocketAddress)
				id = ((JxtaSocketAddress) remote).getPipeAdv().getName()+"/"+((JxtaSocketAddress) remote).getPeerId();
			setName("ComHandler "+id);
		}
		public void run() {
			try {
				process();
			} catch (EOFException e) {
			} catch (Exception e) {
			} finally {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}

		public void process() throws IOException, ClassNotFoundException {
			while (true) {
				CountingInputStream incoming = new CountingInputStream(socket.getInputStream());
				CountingOutputStream outgoing = new CountingOutputStream(socket.getOutputStream());
				try {
					ObjectInputStream ois = new ObjectInputStream(incoming);
					ois.setObjectInputFilter(INVOCATION_CLASSES);

					String method = (String) ois.readObject();
					Envelope args = (Envelope) ois.readObject();		
					SocketAddress remote = socket.getRemoteSocketAddress();
					args.setString(REMOTE_IP_HEADER, remote == null ? "" : remote.toString());
					Envelope result = null;
					Invokable ref = registry.get(name);
					String error = null;
					if (ref == null)
						error = UNBOUND_ERROR+name;
					else
						try {
							result = ref.invoke(method, args);
						} catch (Throwable t) {
							error = INVOCATION_ERROR+t;
						}
					if (error != null) {
						result = new Envelope();
						result.setString("error", error);
					}
					ObjectOutputStream oos = new ObjectOutputStream(outgoing);
					oos.writeObject(result);
					oos.flush();
				} finally {
					getMeter().note(incoming.getBytesRead());
					getMeter().note(outgoing.getBytesWritten());
				}
			}
		}
	}

	public class Listener extends Thread {
		boolean running = true;
		ServerSocket socket;
		private String name;
		public Listener(String name) {
			this.name = name;
			setName("ComspaceListener: "+this.name);
			setDaemon(true);
			// create the socket that handles connections on this "address"
			try {
				socket = createServerSocket(name);
				socket.setSoTimeout(timeout); // be re-checking the connections in a timely fashion
				Thread.yield();
			} catch (IOException e) {
				throw new Error(e);
			}
		}

		public void run() {
			while (running) {
				try {
					Socket client = socket.accept();
					(new Handler(client, name)).start();
				} catch (SocketException e) {
					/* ignore */
				} catch (SocketTimeoutException e) {
					/* ignore */
				} catch (Exception e) {
					JxtaUtil.p(e);
				}
			}
			try {
				socket.close();
			} catch (Exception e) {
			}

		}
	}
}
