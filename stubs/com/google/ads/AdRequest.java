package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad request.
 */
public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
