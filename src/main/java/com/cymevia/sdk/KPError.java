/*
 * Holds an error's numeric code and message. Type lists the fixed errors with their codes, so new
 * KPError(Type.noOffer) carries 10204 and its text, and toString then gives "10204: No ad offers
 * are available".
 */
package com.cymevia.sdk;

/**
 * An SDK error: its code and message.
 */
public class KPError {

	public enum Type {
		noOffer(10204, "No ad offers are available"),
		loadFailed(10400, "Ad failed to load"),
		loadFailedWebViewInit(10401, "Ad view failed to initialize");

		private final int mCode;
		private final String mMessage;

		Type(int code, String message) {
			mCode = code;
			mMessage = message;
		}
	}

	private final int mCode;
	private final String mMessage;

	public KPError(Type type) {
		this(type.mCode, type.mMessage);
	}

	public KPError(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return mCode + ": " + mMessage;
	}
}
