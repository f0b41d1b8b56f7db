/*
 * Unchecked exception for engine failures, such as an incomplete framebuffer in TFramebuffer.
 */
package com.solvelin.tengine.exceptions;

/** Failure of the GL engine itself (as opposed to an error reported by the GL driver) */
public class XGLException extends RuntimeException {
	private static final long serialVersionUID = 4127761538102541703L;

	public XGLException() {
	}

	public XGLException(String message) {
		super(message);
	}
}
