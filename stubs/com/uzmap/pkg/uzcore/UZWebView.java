package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

/**
 * Stand-in for the hybrid-app engine's web view, which loads the module; not the engine itself.
 */
public class UZWebView extends WebView {
	public UZWebView(Context context) {
		super(context);
	}
}
