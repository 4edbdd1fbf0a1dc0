/*
 * Holds the delegate and web view given through setContext and setView, and supplies defaults that
 * a plugin overrides only as needed. isSynch answers false for every action, onOverrideUrlLoading
 * claims no URL, and the lifecycle hooks are empty.
 */
package com.seldania.sdk.phonegap.api;

import android.content.Intent;
import android.webkit.WebView;

/**
 * The base of the native plugins: keeps the context and the web view that PluginManager gives
 * it; every action runs asynchronously when asked to, and the lifecycle calls do nothing.
 */
public abstract class Plugin implements IPlugin {

    /**
     * The delegate whose page the plugin serves; its sendJavascript can be called from any thread
     * to reach the page.
     */
    protected BTWebViewDelegate ctx;
    protected WebView webView;

    public boolean isSynch(String action) {
        return false;
    }

    public void setContext(BTWebViewDelegate ctx) {
        this.ctx = ctx;
    }

    public void setView(WebView webView) {
        this.webView = webView;
    }

    /**
     * Returning false leaves the URL unclaimed; a plugin that handles URLs overrides this to
     * return true.
     */
    public boolean onOverrideUrlLoading(String url) {
        return false;
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
