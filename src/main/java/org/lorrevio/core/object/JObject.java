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
			// Failures are rethrown unchecked, so the caller is told the copy failed.
			BeanUtils.copyProperties(this, copy);
		} catch (Exception e) {
			throw new RuntimeException(e);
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
			// copy failure is rethrown too.
			Object obj = JsonProcesserFactory.getProcesser().fromJsonString(json,type);
			assign(obj);
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		} 
	}
}
