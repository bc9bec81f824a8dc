package com.solbedex.callbacks;

import com.solbedex.classes.SolbedexError;

/**
 * Implemented by the app and handed to SolbeDex.Builder: told when the SDK has started, and of
 * errors on the way.
 */
public interface SolbedexServiceCallback {
	void onStarted();

	/**
	 * The error's code is one of SolbedexErrorCode, which holds only BLE_ERROR.
	 */
	void onError(SolbedexError error);
}
