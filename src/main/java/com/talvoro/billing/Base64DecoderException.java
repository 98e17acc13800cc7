package com.talvoro.billing;

/**
 * Exception thrown when Base64 decoding fails.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    /**
     * s becomes the detail message returned by getMessage.
     */
    public Base64DecoderException(String s) {
        super(s);
    }
}
