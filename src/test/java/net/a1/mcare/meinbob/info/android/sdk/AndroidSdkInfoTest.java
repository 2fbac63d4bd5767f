/*
 * Checks the AndroidSdkInfo plugin through CordovaHost: getSdkInt answers the running SDK level,
 * isGmsAvailable answers false under Robolectric yet still reports the action as handled, and an
 * unknown action is refused.
 */
package net.a1.mcare.meinbob.info.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import net.a1.mcare.meinbob.CordovaHost;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidSdkInfoTest {
	private final CordovaHost host = new CordovaHost();

	@Test
	public void getSdkIntAnswersTheSdkLevel() throws Exception {
		PluginResult result = host.exec("AndroidSdkInfo", "getSdkInt", "[]");
		// getStatus gives an int, so the expected Status is compared by its ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), result.getMessage());
	}

	@Test
	public void isGmsAvailableAnswersFalseWithoutPlayServices() throws Exception {
		PluginResult result = host.exec("AndroidSdkInfo", "isGmsAvailable", "[]");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals("false", result.getStrMessage());
		// false would make Cordova send INVALID_ACTION on the callback that was answered
		assertTrue(host.pluginManager.getPlugin("AndroidSdkInfo")
				.execute("isGmsAvailable", new JSONArray(), new CallbackContext("direct", host.webView)));
	}

	@Test
	public void unknownActionIsInvalid() throws Exception {
		PluginResult result = host.exec("AndroidSdkInfo", "getSdkName", "[]");
		// INVALID_ACTION is what Cordova sends when execute returns false for an action name.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
	}
}
