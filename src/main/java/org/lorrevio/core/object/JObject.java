package org.lorrevio.core.object;

import java.io.Serializable;

import org.apache.commons.beanutils.BeanUtils;
import org.lorrevio.core.serializable.json.JsonProcesserFactory;

public class JObject implements Serializable {
	
	
	public String toString(){
		return JsonProcesserFactory.getProcesser().toJsonString(this);
	}
	/**
	 * 赋值
	 * @param copy
	 */
	@SuppressWarnings("all")
	public final void assign(Object copy){
		try {
			// Failures are printed and swallowed, so the caller is never told the copy failed.
			BeanUtils.copyProperties(this, copy);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * 赋值
	 * @param json
	 * @param type
	 */
	@SuppressWarnings("all")
	public final void assign(String json,Class type){
		try {
			// Always uses the Jackson processor; blank or unparsable input gives null, and that
			// copy failure is printed too.
			Object obj = JsonProcesserFactory.getProcesser().fromJsonString(json,type);
			assign(obj);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
