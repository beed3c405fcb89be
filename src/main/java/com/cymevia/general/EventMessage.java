/*
 * Holds one bus message: a type fixed at construction plus three optional fields, an additional
 * param, an error and a flag. Each optional field is set by its own setter after construction. A
 * field that is never set reads as null, null or false.
 */
package com.cymevia.general;

import com.cymevia.sdk.KPError;

/**
 * A message on the SDK's event bus. Ad events carry their placement's unique id as the additional
 * param.
 */
public class EventMessage {

	public enum MessageType {
		INIT_SDK,
		READY,
		LOAD_FAILED,
		NO_OFFERS,
		ERROR_RECEIVED,
		ON_AD_SHOWN,
		ON_AD_FAILED_TO_SHOW,
		ON_AD_IMPRESSION,
		CLOSED,
		REWARDED,
		INTERSTITIAL_AD_CLOSE,
		CLOSE_FULL_SCREEN_AD,
		PARENTAL_DIALOG_CLOSE
	}

	private final MessageType mMessageType;
	private String mAdditionalParam;
	private KPError mError;
	private boolean mFlag;

	public EventMessage(MessageType messageType) {
		mMessageType = messageType;
	}

	public MessageType getMessageType() {
		return mMessageType;
	}

	public String getAdditionalParam() {
		return mAdditionalParam;
	}

	public void setAdditionalParam(String additionalParam) {
		mAdditionalParam = additionalParam;
	}

	public KPError getError() {
		return mError;
	}

	public void setError(KPError error) {
		mError = error;
	}

	public boolean isFlag() {
		return mFlag;
	}

	public void setFlag(boolean flag) {
		mFlag = flag;
	}
}
