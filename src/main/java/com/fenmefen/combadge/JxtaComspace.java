package com.fenmefen.combadge;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.jxta.document.AdvertisementFactory;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaServerSocket;
import net.jxta.socket.JxtaSocket;

/**
 * A JXTA implementation of the Comspace interface.
 * Each name is a unicast pipe of the peer group, the same on every peer.
 * @see Comspace for syntax and semantics
 */
public class JxtaComspace extends SocketComspace {
	private PeerGroup group;

	public JxtaComspace(PeerGroup group) {
		this.group = group;
	}

	@Override
	protected ServerSocket createServerSocket(String name) throws IOException {
		return new JxtaServerSocket(group, pipe(name), 50, 0);
	}

	@Override
	protected Socket getSocket(String name) {
		try {
			return new JxtaSocket(group, null, pipe(name), timeout, true);
		} catch (IOException e) {
			return null;
		}
	}

	public void start() {
		// the peer group is started by the caller
	}

	/**
	 * The pipe for a name: its ID is derived from the MD5 of the name, so every peer finds the same pipe.
	 */
	private PipeAdvertisement pipe(String name) {
		PipeAdvertisement adv = (PipeAdvertisement) AdvertisementFactory.newAdvertisement(PipeAdvertisement.getAdvertisementType());
		try {
			adv.setPipeID(IDFactory.newPipeID(group.getPeerGroupID(), MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"))));
		} catch (NoSuchAlgorithmException e) {
			throw new Error(e);
		} catch (IOException e) {
			throw new Error(e);
		}
		adv.setType(PipeService.UnicastType);
		adv.setName(name);
		return adv;
	}
}
