package com.fenmefen.combadge;

import java.io.IOException;

import net.jxta.document.Advertisement;

/**
 * Callback for clients that receive advertisements as they are found.
 */
public interface AdvUser {

	/**
	 * Called with an advertisement that may match the search.
	 *
	 * @param ret the advertisement that was found
	 *
	 * @return Object The value to return.
	 *
	 * @exception IOException Thrown if an I/O error occurs.
	 */
	Object use(Advertisement ret) throws IOException;
}
