/*
 * Forwards analytics calls from the app's JavaScript side to one Snowplow tracker. execute maps
 * each action name to a handler, which checks the argument count, reads its values from the JSON
 * array and either tracks one event or replaces the tracker's subject. All handlers reach the
 * tracker through getTracker, which builds it with its emitter and subject on first use and keeps
 * it in a field for later calls.
 */
package net.a1.mcare.meinbob.snowplow;

import android.content.Context;
import android.util.Log;

import com.snowplowanalytics.snowplow.tracker.DevicePlatforms;
import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.Subject;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.emitter.RequestSecurity;
import com.snowplowanalytics.snowplow.tracker.events.ScreenView;
import com.snowplowanalytics.snowplow.tracker.events.SelfDescribing;
import com.snowplowanalytics.snowplow.tracker.events.Structured;
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that forwards tracking calls from JavaScript to a Snowplow tracker.
 */
public class SnowplowPlugin extends CordovaPlugin
{
	private static final String SNOWPLOW_URL = "collector.example";
	private static final String SNOWPLOW_NAMESPACE = "app";
	private static final String SNOWPLOW_APP_ID = "SNOWPLOW_APP_ID_PLACEHOLDER";
	private static final RequestSecurity REQUEST_SECURITY = RequestSecurity.HTTPS;
	
	private static final String TAG = "SnowplowPlugin";
	
	private static final String CALL_TRACK_EVENT = "trackEvent";
	private static final String CALL_TRACK_SCREEN_VIEW = "trackScreenView";
	private static final String CALL_SET_USER_ID = "setUserId";
	private static final String CALL_TRACK_STRUCTURED_EVENT = "trackStructuredEvent";

	/**
	 * Stays null until the first handler asks for it through getTracker, so no tracker is created
	 * for a plugin that is never called.
	 */
	private Tracker tracker;


	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.i(TAG, "Plugin initialized");
	}
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			// Unknown actions make execute return false, Cordova's signal for an unrecognised action.
			switch (action) {
			case CALL_TRACK_EVENT:
				trackEvent(data, callbackContext);
				break;
			case CALL_TRACK_SCREEN_VIEW:
				trackScreenView(data, callbackContext);
				break;
			case CALL_TRACK_STRUCTURED_EVENT:
				trackStructuredEvent(data, callbackContext);
				break;
			case CALL_SET_USER_ID:
				setUserId(data, callbackContext);
				break;
			default:
				return false;
			}
		}
		catch(Exception e) {
			Log.e(TAG, "json error:", e);
			callbackContext.error("Failed to execute action");
		}
		return true;
	}

	private void setUserId(JSONArray data, CallbackContext callbackContext) throws JSONException {
		if (data.length() < 1) {
			callbackContext.error("not enough arguments");
			return;
		}
		String userId = data.getString(0);
		Subject.SubjectBuilder sBuilder = new Subject.SubjectBuilder().context(cordova.getContext());
		Subject subject = sBuilder.build();
		// A new subject replaces the old one on every call, so passing an empty string leaves the
		// tracker with a subject that has no user id, which clears any id set before.
		if (userId.length() > 0)
			subject.setUserId(userId);
		getTracker().setSubject(subject);
		callbackContext.success();
	}

	private void trackScreenView(JSONArray data, CallbackContext callbackContext) throws JSONException {
		if (data.length() < 1) {
			callbackContext.error("not enough arguments");
			return;
		}

		String name = data.getString(0);
		ScreenView event = ScreenView.builder().name(name).build();
		getTracker().track(event);
		callbackContext.success();
	}

	private void trackEvent(JSONArray data, CallbackContext callbackContext) throws JSONException {
		// With fewer than two entries, for example ["ui"], the caller gets an error and nothing is
		// tracked; entries after the second are ignored.
		if (data.length() < 2) {
			callbackContext.error("not enough arguments");
			return;
		}
		String category = data.getString(0);
		String action = data.getString(1);
		
		@SuppressWarnings("rawtypes")
		Structured.Builder builder = Structured.builder().category(category).action(action);
		getTracker().track(builder.build());
		callbackContext.success();
	}

	private void trackStructuredEvent(JSONArray data, CallbackContext callbackContext) throws JSONException {
		if (data.length() < 2) {
			callbackContext.error("not enough arguments");
			return;
		}
		String eventSchema = data.getString(0);
		// Throws JSONException, caught in execute, if the second entry is not a JSON object.
		JSONObject jsonEventData = data.getJSONObject(1);
		// Copy the JSON object's entries as strings into a map for the event payload
		Map<String, Object> eventData = new HashMap<>();
		@SuppressWarnings("unchecked")
		Iterator<String> keysItr = jsonEventData.keys();
	    while(keysItr.hasNext()) {
	        String key = keysItr.next();
	        // getString also accepts non-string values and stores their text, so a value of 5 is
	        // sent as "5".
	        String value = jsonEventData.getString(key);
	        eventData.put(key, value);
	    }
	    SelfDescribingJson eventJson = new SelfDescribingJson(eventSchema, eventData);
		
		SelfDescribing event = SelfDescribing.builder().eventData(eventJson).build();
		getTracker().track(event);
		callbackContext.success();
	}


	/**
	 * Builds the tracker with no user id on first use; a user id arrives only later through
	 * setUserId.
	 */
	private Tracker getTracker() {
		if (this.tracker != null) {
			return this.tracker;
		}
		refreshTracker(null);
		return this.tracker;
	}

	@SuppressWarnings("deprecation")
	private void refreshTracker(String userId) {
		// close old tracker
		if (this.tracker != null) {
			Tracker.close();
		}

		Context ctx = cordova.getContext();

		// build new tracker
		Emitter emitter = getEmitter(ctx);
		Subject.SubjectBuilder sBuilder = new Subject.SubjectBuilder().context(ctx);
		Subject subject = sBuilder.build();
		if (userId != null) {
			subject.setUserId(userId);
		}
		// Turns on the library's automatic lifecycle, install and crash events plus mobile,
		// application and diagnostic context on top of the events sent by the handlers.
		Tracker.TrackerBuilder tBuilder = new Tracker.TrackerBuilder(emitter, SNOWPLOW_NAMESPACE, SNOWPLOW_APP_ID , ctx)
			.platform(DevicePlatforms.Mobile)
			.lifecycleEvents(true)
			.installTracking(true)
			.applicationCrash(true)
			.mobileContext(true)
			.trackerDiagnostic(true)
			.applicationContext(true)
			.subject(subject);
		// Tracker.init returns the tracker that the library sets up from this configuration; it is
		// kept so later calls reuse it.
		this.tracker = Tracker.init(tBuilder.build());
	}

	private static Emitter getEmitter(Context ctx)
	{
		// The emitter sends events to the collector at SNOWPLOW_URL using the scheme chosen in
		// REQUEST_SECURITY.
		Emitter.EmitterBuilder eBuilder = new Emitter.EmitterBuilder(SNOWPLOW_URL, ctx)
			.security(REQUEST_SECURITY);
		return eBuilder.build();
	}
}
