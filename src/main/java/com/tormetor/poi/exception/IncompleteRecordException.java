package com.tormetor.poi.exception;

/**
 * Exception used to report incomplete POI records
 * 
 * 
 */
public class IncompleteRecordException extends Exception {
	/**
	 * Fixed so serialized instances stay readable when the class is recompiled.
	 */
	private static final long serialVersionUID = 2806756327523435014L;

	/**
	 * Leaves the message null, so getMessage() returns null.
	 */
	public IncompleteRecordException() {
		// Do nothing
	}

	public IncompleteRecordException(String detailMessage) {
		super(detailMessage);
	}
}
