package com.seldania.sdk.phonegap.api;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.seldania.sdk.res.Xml;
import com.seldania.sdk.util.Base64;
import com.seldania.sdk.util.BtLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Manages the native plugins available to a web view.
 *
 * Calling native plugins are done by calling PluginManager.exec(...)
 * 
 */
public final class PluginManager {
	// Plugin name to plugin class name map
	private static HashMap<String, String> externalServices = new HashMap<String, String>();
	/**
	 * Instances are keyed by class name, not service name, so services mapped to the same class
	 * share one instance. services maps each service name to a class name.
	 */
	private HashMap<String, IPlugin> plugins = new HashMap<String, IPlugin>();
	private HashMap<String, String> services = new HashMap<String, String>();

	// Context object
	private final BTWebViewDelegate ctx;
	// WebView object
	private final WebView app;

	// Map of url prefix to plugin name
	protected HashMap<String, String> urlMap = new HashMap<String, String>();
	
	/**
	 * Constructor.
	 *
	 * @param app The WebView that is associated with this PluginManager.
	 * @param ctx The Context of the Activity, that owns this PluginManager.
	 */
    public PluginManager(WebView app, BTWebViewDelegate ctx) {
		this.ctx = ctx;
		this.app = app;
		// This runs after ctx and app are assigned. Only external services registered before this
		// point are added.
		this.loadPlugins();
    }
    
    /**
     * Reinitialize the plugin manager
     */
    public void reinit() {
        // Stop plugins
    	this.onPause(false);
    	// Every cached plugin gets onPause(false) and then onDestroy before the instances are
    	// dropped. services and urlMap are kept, so new instances are created on next use.
    	this.onDestroy();
    	
    	// Build new ones, but keep same map between name and class name
    	this.plugins = new HashMap<String, IPlugin>();
    }
    
    /**
     * Load plugins from the embedded Base64-encoded plugin configuration
     * and register the external services.
     */
    public void loadPlugins() {
    	// -1 matches no case, so the first pass only advances the parser to its first event.
    	int id = -1;
    	
		XmlPullParser xml;
        String pkg = "";
        String value = "";

        try {
            xml = XmlPullParserFactory.newInstance().newPullParser();
            // If decoding or parser setup fails, the method returns before the external services
            // are registered as well, which leaves the manager with no services.
            xml.setInput(new StringReader(new String(Base64.decode(Xml.plugins))));
        } catch (Exception e) {
            // Can't load the plugin configuration
        	BtLog.e("PluginManager", "Failed to load plugins", e);
            return;
        }

        while (id != XmlPullParser.END_DOCUMENT) {
            switch (id) {
                case XmlPullParser.START_TAG:
                    String strNode = xml.getName();
                    if (strNode.equals("plugin")) {
                    	value = xml.getAttributeValue(null, "value");
                        pkg = xml.getAttributeValue(null, "name");
                        this.addService(pkg, value);
                    }
                    else if (strNode.equals("url-filter")) {
                    	// Maps the prefix to the most recent plugin name, so a url-filter element
                    	// must follow its plugin element.
                    	this.urlMap.put(xml.getAttributeValue(null, "value"), pkg);
                    }
            }
            try {
                id = xml.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // These are added after the embedded configuration, so an external service with the same
        // name replaces that class name.
        for (Entry<String, String> service : externalServices.entrySet()) {
            addService(service.getKey(), service.getValue());
        }
    }

	/**
	 * Receives a request for execution and fulfills it by finding the appropriate
	 * Java class and calling it's execute method.
	 * 
	 * PluginManager.exec() can be used either synchronously or async. In either case, a JSON encoded
	 * string is returned that will indicate if any errors have occurred when trying to find
	 * or execute the class denoted by the service argument.
	 * 
	 * @param service       String containing the service to run
	 * @param action        String containing the action that the class is supposed to perform. This is
	 *                      passed to the plugin execute method and it is up to the plugin developer
	 *                      how to deal with it.
	 * @param callbackId    String containing the id of the callback that is execute in JavaScript if
	 *                      this is an async plugin call.
	 * @param jsonArgs      An Array literal string containing any arguments needed in the
	 *                      plugin execute method.
	 * @param async         Boolean indicating whether the calling JavaScript code is expecting an
	 *                      immediate return value. If true, the result is sent to the success or
	 *                      error callback once the plugin code has executed.
	 *                      
	 * @return              JSON encoded string with a response message and status.
	 */
	@JavascriptInterface
	public String exec(String service, String action, final String callbackId, String jsonArgs, boolean async) {
        PluginResult cr = null;
        boolean runAsync = async;
		try {
			final JSONArray args = new JSONArray(jsonArgs);
			final IPlugin plugin = this.getPlugin(service);
		    if (plugin != null) {
		        // The call runs async only when the caller asked for it and the plugin does not
		        // report the action as synchronous.
		        runAsync = async && !plugin.isSynch(action);
		        if (runAsync) {
		        	// Run this on a different thread so that JavaScript doesn't get blocked waiting for the results
					Thread thread = new Thread(new Runnable(){
		        		public void run() {
		        	        try {
		        	            PluginResult cr = plugin.execute(action, args, callbackId);
		        	            int status = cr.getStatus();
		        	            // Nothing is sent for NO_RESULT with keepCallback set
		        	            if (status != PluginResult.Status.NO_RESULT.ordinal() || !cr.getKeepCallback()) {
										if (status == PluginResult.Status.OK.ordinal() || status == PluginResult.Status.NO_RESULT.ordinal()) {
											ctx.sendJavascript(cr.toSuccessCallbackString(callbackId));
										}
										else {
											ctx.sendJavascript(cr.toErrorCallbackString(callbackId));
										}
				            	}
		        	        }
		        	        catch (Exception e) {
		        	        	// Any exception thrown by the plugin reaches JavaScript as an
		        	        	// ERROR result carrying the exception message.
		        	        	PluginResult cr = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
				    			ctx.sendJavascript(cr.toErrorCallbackString(callbackId));
		        	        }
			    		}
		        	});
			    	thread.start();
			    	return "";
		        }
		        else {
		            cr = plugin.execute(action, args, callbackId);
		            // Same rule as the async path: NO_RESULT with keepCallback returns an empty
		            // string and sends nothing.
		            if (cr.getStatus() == PluginResult.Status.NO_RESULT.ordinal() && cr.getKeepCallback()) {
		                return "";
		            }
		        }
			}
		}
		catch (JSONException e) {
			System.out.println("ERROR: "+e.toString());
			// Malformed jsonArgs throw here before the plugin is looked up.
			cr = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		// runAsync is still true here only when no plugin was found or jsonArgs failed to parse.
		// Both cases go to the error callback.
		if (runAsync) {
            if (cr == null) {
                cr = new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
            }
			this.ctx.sendJavascript(cr.toErrorCallbackString(callbackId));
		}
		else if (cr != null) {
			// A synchronous call sends its result through the callback that its status calls for, as
			// the async path does, and also returns its JSON.
			int status = cr.getStatus();
			boolean success = status == PluginResult.Status.OK.ordinal()
					|| status == PluginResult.Status.NO_RESULT.ordinal();
			this.ctx.sendJavascript(success ? cr.toSuccessCallbackString(callbackId)
					: cr.toErrorCallbackString(callbackId));
		}
		// Only a synchronous call that found no plugin reaches the fixed literal.
		return cr!=null?cr.getJSONString():"{ status: 0, message: 'all good' }";
	}
	
    /**
     * Get the class.
     *
     * @param clazz
     * @return
     * @throws ClassNotFoundException
     */
	private Class<?> getClassByName(final String clazz) throws ClassNotFoundException {
        Class<?> c = null;
        if (clazz != null) {
        	// An unknown service gives a null class name, which yields null here instead of an
        	// exception.
        	c = Class.forName(clazz);
        }
        return c;
    }

    /**
     * Checks whether the class implements Plugin or IPlugin.
     *
     * @param c
     * @return
     */
    private boolean isPhoneGapPlugin(final Class<?> c) {
        if (c != null) {
            if ((Plugin.class.isAssignableFrom(c)) || (IPlugin.class.isAssignableFrom(c))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add a plugin class that implements IPlugin or Plugin with an no arg constructor
     * to the plugin table, then call it's setContext() and setView() methods with the
     * appropriate values, as well as onResume(true).
     *
     * @param className
     */
    private IPlugin addPlugin(final String service, final String className) {
        try {
        	Class<?> c = this.getClassByName(className);
            if (this.isPhoneGapPlugin(c)) {
                final IPlugin plugin = (IPlugin)c.newInstance();
                // The instance is cached before the lifecycle calls. If setContext, setView or
                // onResume throws, the instance stays cached while this call returns null.
                this.plugins.put(className, plugin);
                plugin.setContext(this.ctx);
                plugin.setView(this.app);
                plugin.onResume(true);
                return plugin;
            }
      	}
      	catch (Exception e) {
      	    // Missing classes, classes without an accessible no-arg constructor and failing
      	    // constructors all end here and return null, which exec treats as not found.
      	    e.printStackTrace();
      		System.out.println("Error adding plugin " + className + ".");
      	}
      	return null;
    }
    
    /**
     * Get the plugin object that implements the service.
     * If the plugin object doesn't exist, then create it.
     * If the service doesn't exist, then return null.
     *
     * @param service
     * @return
     */
    private IPlugin getPlugin(String service) {
        // The plugin is created on first use. An unregistered service returns null.
        String className = this.services.get(service);
        if (this.plugins.containsKey(className)) {
            return this.plugins.get(className);
        }
        return this.addPlugin(service, className);
    }

    /**
     * Add a plugin service description.
     *
     * @param service
     * @param className
     */
    public void addService(String service, String className) {
        // Replaces the class name for the service. An instance already created under the old class
        // name stays cached.
        this.services.put(service, className);
    }
    
    /**
     * Called when the system is about to start resuming a previous activity. 
     *
     * @param multitasking      Flag indicating if multitasking is turned on for app
     */
    public void onPause(boolean multitasking) {
    	// Only plugins created so far receive the call; services never used get nothing.
    	Set<Entry<String,IPlugin>> s = this.plugins.entrySet();
        Iterator<Entry<String,IPlugin>> it = s.iterator();
        while (it.hasNext()) {
            Entry<String,IPlugin> entry = it.next();
            IPlugin plugin = entry.getValue();
            plugin.onPause(multitasking);
        }
    }
    
    /**
     * Called when the activity will start interacting with the user.
     * 
     * @param multitasking      Flag indicating if multitasking is turned on for app
     */
    public void onResume(boolean multitasking) {
    	Set<Entry<String,IPlugin>> s = this.plugins.entrySet();
        Iterator<Entry<String,IPlugin>> it = s.iterator();
        while (it.hasNext()) {
            Entry<String,IPlugin> entry = it.next();
            IPlugin plugin = entry.getValue();
            plugin.onResume(multitasking);
        }
    }
    
	/**
	 * The final call you receive before your activity is destroyed. 
	 * 
	 */
	public void onDestroy() {
		Set<Entry<String,IPlugin>> s = this.plugins.entrySet();
		Iterator<Entry<String,IPlugin>> it = s.iterator();
		while (it.hasNext()) {
			Entry<String,IPlugin> entry = it.next();
			IPlugin plugin = entry.getValue();
	        plugin.onDestroy();
		}
	}

	/**
	 * Called when the activity receives a new intent; passes it to all plugins.
	 *
	 * @param intent        The new intent
	 */
	public void onNewIntent(Intent intent) {
		Set<Entry<String,IPlugin>> s = this.plugins.entrySet();
		Iterator<Entry<String,IPlugin>> it = s.iterator();
		while (it.hasNext()) {
			Entry<String,IPlugin> entry = it.next();
			IPlugin plugin = entry.getValue();
	        plugin.onNewIntent(intent);
		}
	}
	
    /**
     * Called when the URL of the webview changes.
     * 
     * @param url                   The URL that is being changed to. 
     * @return                      Return false to allow the URL to load, return true to prevent the URL from loading.
     */
	public boolean onOverrideUrlLoading(String url) {
        Iterator<Entry<String, String>> it = this.urlMap.entrySet().iterator();
        while (it.hasNext()) {
        	Entry<String,String> pairs = it.next();
        	// The first matching prefix wins. HashMap order is unspecified, so overlapping
        	// prefixes match in no fixed order.
        	if (url.startsWith(pairs.getKey())) {
        		// A plugin that can't be created lets the WebView load the URL
        		IPlugin plugin = this.getPlugin(pairs.getValue());
        		return plugin != null && plugin.onOverrideUrlLoading(url);
        	}
        }
        // No prefix matched, so false lets the WebView load the URL.
        return false;
    }

    /**
     * This map is static and shared by every manager. A service added here takes effect only in
     * managers that run loadPlugins afterwards.
     */
    public static void addExternalService(String name, String className) {
        BtLog.log(Log.INFO, String.format("Adding external service, serviceType=\"%s\" className=\"%s\"", name, className));
        externalServices.put(name, className);
    }
}
