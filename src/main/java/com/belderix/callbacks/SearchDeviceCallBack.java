package com.belderix.callbacks;

import org.json.JSONArray;

public interface SearchDeviceCallBack {
	void onSuccess(String message);

	void onFailure(int code, String message);

	// the stop call has no devices to report
	default void onDevicesFind(JSONArray deviceStatus) {
	}
}
