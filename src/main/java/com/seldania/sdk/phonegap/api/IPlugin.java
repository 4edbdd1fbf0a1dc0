package com.seldania.sdk.phonegap.api;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;

/**
 * PluginManager creates implementations through a public no-argument constructor and keeps one
 * instance per class name. It calls setContext, setView and then onResume(true) before the first
 * execute. execute runs on a new thread only when the caller asked for async and isSynch returns
 * false for that action; otherwise it runs on the calling thread. A result with status NO_RESULT
 * and keepCallback set makes the manager send nothing to JavaScript. onOverrideUrlLoading is
 * called only for URLs that start with a url-filter prefix mapped to the plugin's service.
 */
public interface IPlugin {
	/**
	 * Executes the request and returns PluginResult.
	 * 
         * @param action 		The action to execute. 
         * @param args              JSONArry of arguments for the plugin.
         * @param callbackId    	The callback id used when calling back into JavaScript.
         * @return                  A PluginResult object with a status and message.
         */
        public abstract PluginResult execute(String action, JSONArray args, String callbackId);

        /**
         * Identifies if action to be executed returns a value and should be run synchronously.
         * 
         * @param action 		The action to execute
         * @return              T=returns value
         */
        public abstract boolean isSynch(String action);
        
        /**
         * Sets the context of the Command. This can then be used to do things like
         * get file paths associated with the Activity.
         * 
         * @param ctx The context of the main Activity.
         */
        public void setContext(BTWebViewDelegate ctx);
        
        /**
         * Sets the main View of the application, this is the WebView within which
         * a PhoneGap app runs.
         * 
         * @param webView The PhoneGap WebView
         */
        public void setView(WebView webView);
        
        /**
         * Called when the URL of the webview changes.
         * 
         * @param url					The URL that is being changed to. 
         * @return                      Return false to allow the URL to load, return true to prevent the URL from loading.
         */
        public boolean onOverrideUrlLoading(String url);
        
        /**
         * Called when the system is about to start resuming a previous activity. 
     *
     * @param multitasking      Flag indicating if multitasking is turned on for app
         */
        public void onPause(boolean multitasking);

    /**
     * Called when the activity will start interacting with the user.
     * 
     * @param multitasking      Flag indicating if multitasking is turned on for app
     */
        public void onResume(boolean multitasking);

    /**
     * Called when the activity receives a new intent
     **/
    public void onNewIntent(Intent intent);
    
    /**
     * The final call you receive before your activity is destroyed. 
     */
        public void onDestroy();

    	/**
    	 * Called when an activity you launched exits, giving you the requestCode you started it with,
    	 * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode		The request code originally supplied to startActivityForResult(), 
     * 							allowing you to identify who this result came from.
     * @param resultCode		The integer result code returned by the child activity through its setResult().
     * @param intent			An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
        public void onActivityResult(int requestCode, int resultCode, Intent intent);
}
