/*
 * Pairs an error code with a message for SolbedexServiceCallback.onError; BLE_ERROR is the enum's
 * only code.
 */
package com.solbedex.classes;

public class SolbedexError {
	public enum SolbedexErrorCode {
		BLE_ERROR
	}

	private final SolbedexErrorCode mCode;
	private final String            mMessage;

	public SolbedexError(SolbedexErrorCode code, String message) {
		this.mCode    = code;
		this.mMessage = message;
	}

	public SolbedexErrorCode getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
