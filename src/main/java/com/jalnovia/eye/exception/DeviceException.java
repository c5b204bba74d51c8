package com.jalnovia.eye.exception;

/**
 * A device operation that could not be done.
 */
public class DeviceException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceException() {
	}

	public DeviceException(String message) {
		super(message);
	}
}
