package com.parse;

/**
 * Stand-in for the Parse backend's error.
 */
public class ParseException extends Exception {
	public static final int NOT_INITIALIZED = 109;

	public ParseException(int code, String message) {
		super(code + ": " + message);
	}
}
