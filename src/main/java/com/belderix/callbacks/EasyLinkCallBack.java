/*
 * Receives startEasyLink and stopEasyLink answers: a message, or a code and a message.
 */
package com.belderix.callbacks;

public interface EasyLinkCallBack {
	void onSuccess(String message);

	void onFailure(int code, String message);
}
