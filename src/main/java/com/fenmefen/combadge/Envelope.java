/*
 * Holds named byte-array properties in a map and converts strings and objects to and from bytes
 * through Utils. Each setter treats a null value as a remove, so no stored value is null. Getters
 * pass the raw bytes back through Utils, and toProperties, equals and toString all read every
 * value as a string.
 */
package com.fenmefen.combadge;

import com.fenmefen.lib.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A mapping of property names to byte arrays.
 * Decoding to other object types is provided by convenience methods.
 */

public class Envelope implements Serializable {
	private static final long serialVersionUID = 1;
	
	private Map<String,byte[]> map = null;

	public Envelope() {
		this(new HashMap<String, byte[]>());
	}
	
	/**
	 * Uses the given map itself, so later changes to that map show in the envelope.
	 */
	public Envelope(Map<String, byte[]> map) {
		this.map = map;
	}

	public Set<String> keys() {
		return map.keySet();
	}

	public void remove(String propertyName) {
		map.remove(propertyName);
	}

	/**
	 * Stores the serialized string; a null value removes the property.
	 */
	public void setString(String propertyName, String s) {
    	if (s == null) {
    		remove(propertyName);
    		return;
    	}
		map.put(propertyName, Utils.serializeString(s));
	}

	public String getString(String propertyName) {
    	return Utils.getString(getBytes(propertyName));
	}
	public void setBytes(String propertyName, byte[] bytes) {
    	if (bytes == null) {
    		remove(propertyName);
    		return;
    	}
		map.put(propertyName, bytes);
	}

	public byte[] getBytes(String propertyName) {
		return map.get(propertyName);
	}
	
	public void setObject(String propertyName, Object object) {
    	if (object == null) {
    		remove(propertyName);
    		return;
    	}
		// Goes through setBytes, so the serialized form is stored like any raw value.
		setBytes(propertyName, Utils.serialize(object));
	}

	public Object getObject(String propertyName) {
    	return Utils.getObject(getBytes(propertyName));
	}
	
	public long size() {
		long size = 0;
		for (String key : this.map.keySet()) {
			// Counts key characters plus value bytes; for example, key "ab" holding 3 bytes adds
			// 5.
			size += key.length() + getBytes(key).length;
		}
		return size;
	}
	
	public boolean equals(Object obj) {
		return toProperties().equals(((Envelope) obj).toProperties());
	}
	
	public String toString() {
		return toProperties().toString();
	}
	
	/**
	 * Unwrapped form of existing envelope
	 * @return a non-null properties object
	 */
	public Properties toProperties() {
		Properties p = new Properties();
		for (String key : keys()) {
			// Every value is decoded with getString, whichever setter stored it.
			p.setProperty(key, getString(key));
		}		
		return p;
	} 
}
