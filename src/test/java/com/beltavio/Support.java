/*
 * Shared helpers for the Robolectric tests: the running application, a BuilderServer on the port
 * in the baseurl resource, a launch of the main activity on a chosen app JSON with a fixed device
 * id, and probes of the log and message bar. Tests launch first, then poll with waitFor so results
 * posted to the main looper arrive.
 */
package com.beltavio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.beltavio.server.BuilderServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the server stand-in at baseurl's port, a launch on a given app JSON, a bounded wait. */
class Support {

	static final String CATEGORIES = "{\"categories\": [{\"title\": \"home\"}]}";
	/**
	 * Stored as Secure.ANDROID_ID at each launch, so code reading the device id sees this fixed
	 * value.
	 */
	static final String DEVICE = "device-1";

	static AppsBuilderApplication app() {
		return (AppsBuilderApplication) RuntimeEnvironment.getApplication();
	}

	static BuilderServer startServer() throws Exception {
		// The app's requests go to baseurl, so the server binds that URL's port; a baseurl with no
		// explicit port gives -1, which InetSocketAddress rejects.
		return new BuilderServer(new URL(app().getString(R.string.baseurl)).getPort());
	}

	/** A test that has the server stand-in running for each of its cases. */
	public abstract static class WithServer {

		protected BuilderServer server;

		@Before
		public void startTheServer() throws Exception {
			server = startServer();
		}

		@After
		public void stopTheServer() {
			// Stopping after each case frees the port for the next case's server.
			server.stop();
		}
	}

	/** The app JSON lives in a static field that outlives each test's application. */
	static void clearJsonApp() throws Exception {
		Field field = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		field.setAccessible(true);
		// Null as the instance because the field is static.
		field.set(null, null);
	}

	/** Starts the app as its launcher does, on this app JSON. */
	static AppsBuilderMain launch(String appJson) throws Exception {
		// Cleared first so nothing an earlier test left in the static field is present when
		// setJsonApp runs.
		clearJsonApp();
		AppsBuilderApplication.setJsonApp(app(), new JSONObject(appJson));
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		// setup drives the activity through create, start and resume, as a real launch does.
		return Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
	}

	/** A launch whose start-up chain has run through to the home page. */
	static AppsBuilderMain started() throws Exception {
		AppsBuilderMain activity = launch(CATEGORIES);
		waitFor(() -> logged("home page SUCCESS"));
		return activity;
	}

	static boolean logged(String message) {
		return ShadowLog.getLogsForTag("AppsBuilderMain").stream().anyMatch(log -> log.msg.equals(message));
	}

	/** The message bar's text, null while it is hidden. */
	static String bar(AppsBuilderMain activity) {
		View message = activity.findViewById(R.id.mbMessage);
		return message == null || !((View) message.getParent()).isShown() ? null : ((TextView) message).getText().toString();
	}

	static void clickBar(AppsBuilderMain activity) {
		((View) activity.findViewById(R.id.mbMessage).getParent()).findViewById(R.id.mbButton).performClick();
	}

	/** Idles the main looper, where the app posts its results, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds, each idling the main looper 10 ms and sleeping 10 ms so background
		// threads such as HTTP requests progress, about 5 seconds in all.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// Checked once more so a condition still false after the last round fails the test.
		assertTrue(condition.getAsBoolean());
	}
}
