package org.lorrevio.ajax.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The JSON reply of an Ajax call: success flag, a message, the rows and their total count.
 */
public class AjaxResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String msg;
	private int totalCount;
	private List<Object> list = new ArrayList<Object>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public List<Object> getList() {
		return list;
	}

	public void setList(List<Object> list) {
		this.list = list;
	}
}
