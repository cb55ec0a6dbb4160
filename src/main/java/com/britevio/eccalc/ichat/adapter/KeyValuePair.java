/*
 * Holds a string key with an arbitrary object value, both set only in the constructor.
 */
package com.britevio.eccalc.ichat.adapter;

public class KeyValuePair {
	
	private Object value;
	private String key;
	
	public KeyValuePair(String key,Object value){
		this.value = value;
		this.key = key;
	}
	
	public Object getValue(){
		return this.value;
	}

	public String getKey(){
		return this.key;
	}
}
