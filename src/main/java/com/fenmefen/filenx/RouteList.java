package com.fenmefen.filenx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RouteList {
	
	private List<RouteNode> nodes = new ArrayList<RouteNode>();
	
	public synchronized void add(long id, long available) {
		nodes.add(new RouteNode(id,available));
		resort();
	}
	
	public synchronized int size() { return nodes.size(); }
	
	public synchronized void remove(long id) {
		nodes.remove(new RouteNode(id,-1));
		resort();
	}
	
	public synchronized RouteNode last() {
		return nodes.isEmpty() ? null : nodes.get(nodes.size()-1);
	}
	
	public synchronized boolean isEmpty() {
		return nodes.isEmpty();
	}
	
	/**
	 * Given a requested size in bytes and a specific ID from which
	 * the user wants to get the file, determines whether that ID has 
	 * enough space and if so, subtracts the requested bytes from the
	 * node's available space, returning the node's ID.
	 * 
	 * Returns -1 on failure.
	 * 
	 * @param size
	 * @param id
	 * @return id or -1
	 */
	public synchronized long getNode(long size, long id) {
		boolean found = false;
		RouteNode node = null;
		for(int k = 0;k < nodes.size();k++) {
			node = nodes.get(k);
			//If the node has enough to receive the file, check it
			if(node.id == id && node.available > size) {
				found = true;
				break;
			}
		}
		
		if(found) {
			node.available -= size; //Allocate
			resort();
			return node.id;
		}
		else
			return -1;
	}
	
	public synchronized List<RouteNode> asList() {
		return new ArrayList<RouteNode>(nodes);
	}
	
	private synchronized void resort() {
		//Most available space first
		Collections.sort(nodes,new Comparator<RouteNode>() {
			public int compare(RouteNode first, RouteNode second) {
			    return Long.compare(second.available, first.available);
			}
		});
    }
}
