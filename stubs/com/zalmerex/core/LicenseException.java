/*
 * Stand-in for the zalmerex scanning SDK (commercial, not served by any registry): the SDK's licence error.
 */
package com.zalmerex.core;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
