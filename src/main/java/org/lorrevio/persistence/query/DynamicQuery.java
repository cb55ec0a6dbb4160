package org.lorrevio.persistence.query;

import org.lorrevio.blue.model.DynamicBean;

/**
 * Named values handed to a mapped statement as its parameter object.
 */
public class DynamicQuery extends DynamicBean {

	private static final long serialVersionUID = 1L;

	public DynamicQuery add(String name, Object value) {
		put(name, value);
		return this;
	}
}
