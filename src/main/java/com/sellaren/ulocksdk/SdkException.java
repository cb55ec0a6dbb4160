/*
 * Checked exception for SDK failures, carrying only a message string.
 */
package com.sellaren.ulocksdk;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
