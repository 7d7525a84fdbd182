/*
 * Receives bind, unbind and share answers: a message, or a code and a message.
 */
package com.belderix.callbacks;

public interface ManageDeviceCallBack {
	void onSuccess(String message);

	void onFailure(int code, String message);
}
