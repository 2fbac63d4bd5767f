/*
 * Checks that PackageInstaller's getInstallerPackageName answers the string "undefined" while no
 * installer is recorded for the app, and the installer's package name once one is set.
 */
package net.a1.mcare.meinbob.pkg.installer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import net.a1.mcare.meinbob.CordovaHost;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallerTest {
	@Test
	public void getInstallerPackageNameAnswersTheInstallerOrUndefined() throws Exception {
		CordovaHost host = new CordovaHost();
		PluginResult result = host.exec("PackageInstaller", "getInstallerPackageName", "[]");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals("undefined", result.getStrMessage());

		Context context = RuntimeEnvironment.getApplication();
		// The name is set after the host was built and the same host is asked again, so the plugin
		// must read the installer on each call.
		context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
		assertEquals("com.android.vending", host.exec("PackageInstaller", "getInstallerPackageName", "[]").getStrMessage());
	}
}
