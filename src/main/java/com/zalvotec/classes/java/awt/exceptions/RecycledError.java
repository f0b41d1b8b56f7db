/*
 * Subclass of Error, so callers need neither declare it nor catch it; it carries only a message.
 */
package com.zalvotec.classes.java.awt.exceptions;

/**
 * Thrown when an image buffer is used after recycle().
 */
public class RecycledError extends Error {
    private static final long serialVersionUID = 1L;

    public RecycledError(String message) {
        super(message);
    }
}
