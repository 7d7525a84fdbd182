/*
 * Receives account and device-list answers: a message, or a code and a message.
 */
package com.belderix.callbacks;

public interface UserCallBack {
	void onSuccess(String message);

	void onFailure(int code, String message);
}
