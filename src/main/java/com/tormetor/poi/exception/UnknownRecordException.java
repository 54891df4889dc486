package com.tormetor.poi.exception;

/**
 * Exception thrown when an unknown record type has been specified
 * 
 * 
 */
public class UnknownRecordException extends Exception {

	/**
	 * Fixed so serialized instances stay readable when the class is recompiled.
	 */
	private static final long serialVersionUID = -281312442431075835L;

	/**
	 * Leaves the message null, so getMessage() returns null.
	 */
	public UnknownRecordException() {
		// Do nothing
	}

	public UnknownRecordException(String detailMessage) {
		super(detailMessage);
	}
}
