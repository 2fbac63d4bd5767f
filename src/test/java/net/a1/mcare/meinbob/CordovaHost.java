/*
 * Loads the app's plugin entries from its Cordova config and builds a PluginManager over a
 * recording WebView and a stub CordovaInterface, so tests can call a plugin action by name and
 * read back its PluginResult. Each exec call gets a fresh callback id. The plugin answers through
 * its CallbackContext into the shared results map, possibly from the host's thread pool. exec then
 * polls that map until the id appears.
 */
package net.a1.mcare.meinbob;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's plugins as Cordova does: the entries of res/xml/config.xml in a PluginManager, called
 * through exec as the JavaScript bridge calls it. The WebView and the activity, which can't run under
 * Robolectric, are stood in: the WebView records the results that CallbackContext sends.
 */
public class CordovaHost {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * Results keyed by callback id; the map is concurrent because plugins may answer from pool
	 * threads while exec polls.
	 */
	private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
	/**
	 * Counter behind the callback ids; the prefix increment makes the first id for
	 * "AndroidSdkInfo" be "AndroidSdkInfo1".
	 */
	private int lastCallbackId;
	public final CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
		@Override
		public void sendPluginResult(PluginResult result, String callbackId) {
			// Only the first result for an id is kept, so a later result sent on the same callback
			// cannot replace the one exec returns.
			results.putIfAbsent(callbackId, result);
		}
	};
	public final PluginManager pluginManager;

	public CordovaHost() {
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(context);
		// getActivity answers null and permission requests do nothing, while hasPermission always
		// answers true, so plugins act as if every permission were granted.
		pluginManager = new PluginManager(webView, new CordovaInterface() {
			public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {}
			public void setActivityResultCallback(CordovaPlugin plugin) {}
			public AppCompatActivity getActivity() { return null; }
			public Context getContext() { return context; }
			public Object onMessage(String id, Object data) { return null; }
			public ExecutorService getThreadPool() { return threadPool; }
			public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {}
			public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {}
			public boolean hasPermission(String permission) { return true; }
		}, parser.getPluginEntries());
	}

	/** Calls cordova.exec(success, error, service, action, args) and waits at most ten seconds for its result. */
	public PluginResult exec(String service, String action, String argsJson) throws InterruptedException {
		String callbackId = service + ++lastCallbackId;
		pluginManager.exec(service, action, callbackId, argsJson);
		// 1000 polls of 10 ms give the ten-second limit; if no result arrives, get returns null
		// and the caller's getStatus throws.
		for (int i = 0; i < 1000 && !results.containsKey(callbackId); i++) {
			Thread.sleep(10);
		}
		return results.get(callbackId);
	}
}
