package com.seldania.sdk.phonegap.api;

import android.content.Context;
import android.graphics.Canvas;
import android.webkit.WebView;

/**
 * WebView that notifies its delegate the first time it is drawn.
 *
 */
public class BTWebView extends WebView {

	private BTWebViewDelegate webViewDelegate;
	private boolean hasBeenShown;

	public BTWebView(Context context, BTWebViewDelegate delegate) {
		super(context);
		webViewDelegate = delegate;
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The flag belongs to this instance, so the delegate hears only about the first draw.
		// super.onDraw runs first, so that frame is already drawn.
		if (!hasBeenShown) {
			hasBeenShown = true;
			webViewDelegate.onWebViewFirstShown(this);
		}
	}

	
}
