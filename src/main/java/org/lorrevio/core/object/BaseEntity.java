package org.lorrevio.core.object;

/**
 * An entity returned by a service, carrying the call's return code ("0" success, "-1" system
 * error, "-2" nothing found, others from business exceptions) and message.
 */
public class BaseEntity extends JObject {

	private static final long serialVersionUID = 1L;

	private String returncode;
	private String returnmsg;

	public String getReturncode() {
		return returncode;
	}

	public void setReturncode(String returncode) {
		this.returncode = returncode;
	}

	public String getReturnmsg() {
		return returnmsg;
	}

	public void setReturnmsg(String returnmsg) {
		this.returnmsg = returnmsg;
	}
}
