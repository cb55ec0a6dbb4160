/*
 * Static entry points that hand a tag and message to LogWriter at debug, info or error priority,
 * passing a throwable along only in the error variant.
 */
package com.briribex.common.log;

public class LogHelper {

    public final static void debug(String tag, String msg) {
    	LogWriter.debug(tag, identity(msg));  
    }

    public final static void info(String tag, String msg) {
    	LogWriter.info(tag, identity(msg));
    }

    public final static void error(String tag, String msg) {
    	LogWriter.error(tag, identity(msg));
    }

    public final static void errorWithCause(String tag, String msg, Throwable tr) {
    	LogWriter.error(tag, identity(msg), tr);
    }

    /**
     * Returns the message unchanged, so every public method here forwards exactly what the caller
     * gave.
     */
    private static String identity(String msg) {        
        return msg;
    }
    
}
