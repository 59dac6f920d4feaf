/*
 * Stand-in for the zalmerex scanning SDK (commercial, not served by any registry): the error of an
 * image operation of the SDK.
 */
package com.zalmerex.core;

public class ProcessingException extends Exception {

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
