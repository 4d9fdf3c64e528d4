/*
 * Mutable pair of a node id and its available space; equals compares only the id.
 */
package com.fenmefen.filenx;

public class RouteNode {
	public long id;
	public long available;
	public RouteNode(long id, long available) {
		this.id = id;
		this.available = available;
	}
	
	public boolean equals(Object o) {
		return ((RouteNode)o).id == id; 
	}
	
	public String toString() { return this.id+" ("+available+")"; }
}
