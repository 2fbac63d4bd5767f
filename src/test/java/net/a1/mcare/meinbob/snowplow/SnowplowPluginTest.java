/*
 * Exercises SnowplowPlugin actions through CordovaHost and checks the events the Snowplow tracker
 * stores. Each test gives Robolectric an active Wi-Fi network before building the host. Assertions
 * poll the tracker's event store for a payload matching a predicate, decoding self-describing
 * events from ue_px.
 */
package net.a1.mcare.meinbob.snowplow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.emitter.EmitterEvent;

import java.util.Base64;
import java.util.Map;
import java.util.function.Predicate;

import net.a1.mcare.meinbob.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SnowplowPluginTest {
	private CordovaHost host;

	@Before
	public void setUp() {
		// The tracker drops every event while the active network has no type name.
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name goes into the private field by reflection, since newInstance takes no name
		// among its arguments.
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		// The host, and with it the plugin, is built only after the network is in place.
		host = new CordovaHost();
	}

	@After
	public void closeTracker() {
		// Tracker.init keeps the first tracker of the process; the next test's plugin builds its own.
		Tracker.close();
	}

	@Test
	public void trackEventStoresAStructuredEvent() throws Exception {
		assertOk(host.exec("SnowplowPlugin", "trackEvent", "[\"shop\", \"buy\"]"));
		// The first argument lands as the category se_ca and the second as the action se_ac of an
		// event of type "se".
		storedEvent(p -> "se".equals(p.get("e")) && "shop".equals(p.get("se_ca")) && "buy".equals(p.get("se_ac")));
	}

	@Test
	public void trackScreenViewStoresAScreenView() throws Exception {
		assertOk(host.exec("SnowplowPlugin", "trackScreenView", "[\"Home\"]"));
		JSONObject event = unstructured(storedEvent(p -> unstructured(p).optString("schema").contains("screen_view")));
		assertEquals("Home", event.getJSONObject("data").getString("name"));
	}

	@Test
	public void trackStructuredEventStoresTheDataAsStrings() throws Exception {
		String schema = "iglu:net.a1.mcare/order/jsonschema/1-0-0";
		// The count is sent as the JSON number 1 and is expected back as the string "1" in the
		// stored data.
		assertOk(host.exec("SnowplowPlugin", "trackStructuredEvent", "[\"" + schema + "\", {\"count\": 1}]"));
		JSONObject event = unstructured(storedEvent(p -> schema.equals(unstructured(p).optString("schema"))));
		assertEquals("1", event.getJSONObject("data").get("count"));
	}

	@Test
	public void setUserIdMarksLaterEventsUntilCleared() throws Exception {
		assertOk(host.exec("SnowplowPlugin", "setUserId", "[\"user-7\"]"));
		host.exec("SnowplowPlugin", "trackEvent", "[\"before\", \"clear\"]");
		assertEquals("user-7", storedEvent(p -> "before".equals(p.get("se_ca"))).get("uid"));
		// An empty string clears the user id, so the event tracked afterwards carries no uid key
		// at all.
		assertOk(host.exec("SnowplowPlugin", "setUserId", "[\"\"]"));
		host.exec("SnowplowPlugin", "trackEvent", "[\"after\", \"clear\"]");
		assertFalse(storedEvent(p -> "after".equals(p.get("se_ca"))).containsKey("uid"));
	}

	@Test
	public void badArgumentsAnswerErrors() throws Exception {
		// Each call is one argument short of what its action takes, and all four answer the same
		// error message.
		String[][] calls = { { "trackEvent", "[\"shop\"]" }, { "trackScreenView", "[]" },
				{ "trackStructuredEvent", "[\"schema\"]" }, { "setUserId", "[]" } };
		for (String[] call : calls) {
			assertError("not enough arguments", host.exec("SnowplowPlugin", call[0], call[1]));
		}
		// Two arguments are present here, but the data is a string instead of a JSON object, which
		// gives the generic failure message.
		assertError("Failed to execute action", host.exec("SnowplowPlugin", "trackStructuredEvent", "[\"schema\", \"data\"]"));
	}

	private static void assertOk(PluginResult result) {
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
	}

	private static void assertError(String message, PluginResult result) {
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals(message, result.getStrMessage());
	}

	/** The self-describing event in the payload's ue_px (base64 JSON), or an empty object. */
	private static JSONObject unstructured(Map<?, ?> payload) {
		Object uePx = payload.get("ue_px");
		try {
			// ue_px is base64 of a JSON wrapper whose "data" member holds the event's own schema
			// and data; without ue_px the empty object makes optString("schema") answer "", so
			// schema predicates fail.
			return uePx == null ? new JSONObject() : new JSONObject(new String(Base64.getDecoder().decode((String) uePx))).getJSONObject("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Polls the tracker's event store, at most ten seconds, for an event that is wanted. */
	private static Map<?, ?> storedEvent(Predicate<Map<?, ?>> wanted) throws InterruptedException {
		// Events may reach the store after exec returns, so the store is polled: 1000 rounds of 10
		// ms give the ten-second limit.
		for (int i = 0; i < 1000; i++) {
			// Tracker.instance() is this test's tracker, because the previous one was closed after
			// the last test.
			for (EmitterEvent event : Tracker.instance().getEmitter().getEventStore().getEmittableEvents(1000)) {
				if (wanted.test(event.payload.getMap())) {
					return event.payload.getMap();
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no such event stored");
	}
}
