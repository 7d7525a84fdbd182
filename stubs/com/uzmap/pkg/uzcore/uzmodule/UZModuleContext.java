package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the hybrid-app engine's context of one JavaScript call: its parameters, and the
 * answer handed back to the page (here printed).
 */
public class UZModuleContext {
	private final JSONObject mParams;

	public UZModuleContext(JSONObject params) {
		mParams = params;
	}

	public String optString(String name) {
		return mParams.optString(name);
	}

	public int optInt(String name) {
		return mParams.optInt(name);
	}

	public boolean optBoolean(String name) {
		return mParams.optBoolean(name);
	}

	public void success(JSONObject ret, boolean deleteJsFunction) {
		System.out.println("success " + ret + " deleteJsFunction=" + deleteJsFunction);
	}

	public void error(JSONObject ret, JSONObject err, boolean deleteJsFunction) {
		System.out.println("error " + err + " deleteJsFunction=" + deleteJsFunction);
	}
}
