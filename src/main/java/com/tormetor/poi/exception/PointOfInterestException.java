package com.tormetor.poi.exception;

/**
 * Exception thrown when something goes wrong with POI functionality
 * 
 * 
 */
public class PointOfInterestException extends Exception {
	/**
	 * Fixed so serialized instances stay readable when the class is recompiled.
	 */
	private static final long serialVersionUID = -5683176068349670532L;

	/**
	 * Leaves the message null, so getMessage() returns null for callers.
	 */
	public PointOfInterestException() {
		// Do nothing
	}

	public PointOfInterestException(String detailMessage) {
		super(detailMessage);
	}
}
