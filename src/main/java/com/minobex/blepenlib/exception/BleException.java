/*
 * Exception holding only a message; getDescription returns that same text.
 */
package com.minobex.blepenlib.exception;

public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
