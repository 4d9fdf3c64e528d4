/*
 * Checks that RouteList allocates from a named node only when that node has more than asked. Nodes
 * are kept ordered by remaining amount, largest first: 100-60 leaves 40, below 50.
 */
package com.fenmefen.filenx;

import static org.junit.Assert.*;

import org.junit.Test;

public class RouteListTest {

	@Test
	public void getNodeAllocatesFromTheNamedNodeAndReorders() {
		RouteList routes = new RouteList();
		routes.add(1, 100);
		routes.add(2, 50);
		assertEquals(1, routes.asList().get(0).id);
		assertEquals(-1, routes.getNode(10, 3));  // unknown node
		assertEquals(-1, routes.getNode(100, 1)); // not more than it has
		assertEquals(1, routes.getNode(60, 1));
		assertEquals("[2 (50), 1 (40)]", routes.asList().toString());
		routes.remove(2);
		assertEquals(1, routes.last().id);
	}
}
