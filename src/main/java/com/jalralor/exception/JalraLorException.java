/*
 * Unchecked application exception; each constructor passes its message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.jalralor.exception;

/**
 * 自定义异常
 */
public class JalraLorException extends RuntimeException {
	private static final long serialVersionUID = -5265636032830154105L;

	public JalraLorException() {
		super();
	}

	public JalraLorException(String msg) {
		super(msg);
	}

	public JalraLorException(String message, Throwable cause) {
		super(message, cause);
	}

	public JalraLorException(Throwable cause) {
		super(cause);
	}
}
