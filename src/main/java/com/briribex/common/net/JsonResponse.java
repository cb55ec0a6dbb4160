/*
 * Holds a raw JSON response and its top-level fields parsed into a map; setRawJson triggers the
 * parsing and getField reads the map.
 */
package com.briribex.common.net;

import java.util.HashMap;
import java.util.Map;

public class JsonResponse {
	private String rawJson;
	
	private String returnCode;
	private String message;
	private String note;
	
	private Map<Object, Object> fields = new HashMap<Object, Object>();

	
	private void parseResponse() {
		if (rawJson == null || rawJson.length() <= 0) {
			return;
		}
		
		// Parsing happens only while the map is empty, so a later setRawJson keeps the fields from
		// the first parse.
		if (fields == null || fields.size() <= 0) {
			fields = JsonUtil.parseMap(rawJson);
		}
		// A missing returncode key sets returnCode to "0"; a present one is not copied into
		// returnCode.
		if (getField("returncode") == null) {
			returnCode = "0";
		}
		
	}

	public Object getField(String field) {
		if (fields != null) {
			return fields.get(field);
		}
		return null;
	}


	public void setRawJson(String rawJson) {
		this.rawJson = rawJson;
		parseResponse();
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
}
