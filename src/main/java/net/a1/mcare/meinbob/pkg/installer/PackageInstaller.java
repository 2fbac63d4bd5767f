package net.a1.mcare.meinbob.pkg.installer;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * A class representing a Phonegap/Cordova plugin to retrieve the name of the package that installed this app.
 */
public class PackageInstaller extends CordovaPlugin {
	private final String CALL_GET_INSTALLER_PACKAGE_NAME = "getInstallerPackageName";

	@Override
		public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) {
			if (action.equals(CALL_GET_INSTALLER_PACKAGE_NAME)) {
				
				final Context context = cordova.getContext();
				// The lookup runs off the calling thread, and the result reaches JavaScript later
				// through the callback.
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						final String packageName = context.getPackageName();
						final String installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);
						// A null installer name is sent as the string "undefined", so JavaScript
						// always receives a string.
						callbackContext.success(installerPackageName == null ? "undefined" : installerPackageName);
					}
				});
				
				return true;
			}		
			return false; // If we are here, no action was executed.
		}
	
}
