package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the hybrid-app engine's module base class: only what the module calls.
 */
public class UZModule {
	private final UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
	}

	// the Android Context the web view was made with
	public Context getContext() {
		return mWebView.getContext();
	}
}
