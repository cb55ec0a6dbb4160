/*
 * Mutable description of an outgoing request: URL, request type, optional key list, parameters and
 * headers. A new request starts as a POST with an empty URL. Callers fill parameters through
 * putParam and read both maps directly.
 */
package com.briribex.common.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteRequest {
	
	private String url;
	
	private RequestType requestType;
	
	public enum RequestType {
		Request_HttpPost,
		Request_HttpFileDEF,
		Request_HttpFileDFS,
		Request_HttpGet,
		Request_HttpSnailDFS
	}
	
	private List<String> keys;
	private Map<Object, Object> params = new HashMap<Object, Object>();
	private Map<String, String> headers = new HashMap<String, String>();
	
 	public RemoteRequest() {
 		 params.clear();
 		 headers.clear();
 		 url = "";
 		 setRequestType(RequestType.Request_HttpPost);
	}
 	
 	public void setUrl(String url) {
 		this.url = url;
 	}
 	
 	public String getUrl() {
 		return this.url;
 	}
	
	public List<String> getKeys() {
		return keys;
	}

	public void setKeys(List<String> keys) {
		this.keys = keys;
	}
	
	public RequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}
	
	public void putParam(String k, Object v) {
		// Values are stored as strings via String.valueOf, so 42 becomes "42" and null becomes
		// "null".
		params.put(k, String.valueOf(v));
	}
	
	public void setCommandId(int commandId) {
		putParam("CommandID", commandId);
	}
	
	/**
	 * Returns the live map, so a caller's changes affect this request.
	 */
	public Map<Object, Object> getParams() {
		return params;
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}
}
