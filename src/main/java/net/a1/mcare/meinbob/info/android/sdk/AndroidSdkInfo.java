package net.a1.mcare.meinbob.info.android.sdk;

import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * A class representing a Phonegap/Cordova plugin to retrieve information about the android sdk itself.
 */
public class AndroidSdkInfo extends CordovaPlugin {
	private final String CALL_GET_SDK_INT = "getSdkInt";
	private static final String CALL_IS_GMS_AVAILABLE = "isGmsAvailable";

	@Override
		public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) {
			if (action.equals(CALL_GET_SDK_INT)) {
				// The SDK level is sent from a Cordova pool thread, so the callback arrives
				// asynchronously. Returning true tells Cordova the action was recognised.
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						callbackContext.success(Build.VERSION.SDK_INT);
					}
				});
				return true;
			} else if (action.equals(CALL_IS_GMS_AVAILABLE)) {
				// Answers on the calling thread with the string "true" or "false", not a JSON
				// boolean.
				callbackContext.success(Boolean.valueOf(areGmsAvailable()).toString());
				return true;
			}
			return false;
		}

	/**
	 * Checks whether the Google Mobile Services framework is available on the device.
	 * 
	 * @return true if Google Play services are available
	 */
	private boolean areGmsAvailable() {
		// Any result other than SUCCESS counts as unavailable.
		return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(cordova.getContext()) == ConnectionResult.SUCCESS);
	}
}
