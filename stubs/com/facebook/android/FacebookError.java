package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error from the Graph.
 */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
