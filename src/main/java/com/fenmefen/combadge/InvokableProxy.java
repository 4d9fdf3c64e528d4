package com.fenmefen.combadge;

import java.io.Closeable;

/**
 * An Invokable running in a remote address space.
 * Closing the proxy ends its use of the remote object.
 */
public interface InvokableProxy extends Invokable, Closeable {	
}
