package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK: a request for an ad.
 */
public class AdRequest {
	public enum ErrorCode {
		INVALID_REQUEST, NETWORK_ERROR
	}

	boolean testing;

	public void setTesting(boolean test) {
		testing = test;
	}
}
