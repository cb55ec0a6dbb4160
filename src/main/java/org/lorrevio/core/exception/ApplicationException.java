/*
 * Unchecked exception that logs itself at error level, with stack trace, as each instance is
 * built, so a throw is recorded even when it is later caught.
 */
package org.lorrevio.core.exception;

import org.apache.log4j.Logger;

public class ApplicationException extends RuntimeException {

	private static final long serialVersionUID = 173239829L;
	protected static Logger logger = Logger.getLogger(ApplicationException.class.getSimpleName());

	public ApplicationException(){
		// With no message or cause, getMessage() is null here.
		logger.error(this.getMessage(), this);
	}
	public ApplicationException(String msg, Throwable e){
		super(msg,e);
		logger.error(this.getMessage(), this);
	}
    public ApplicationException(String msg){
    	super(msg);
		logger.error(this.getMessage(), this);
    }
	public ApplicationException(Throwable e){
		super(e);
		logger.error(this.getMessage(), this);
	}
	
}
