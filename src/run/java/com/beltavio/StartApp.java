/*
 * Seeds the server from a JSON file: promos keyed by app id, and users keyed by app id, each a map
 * of names to passwords. It then drives the launched app by polling. Each round advances the main
 * looper, lets background requests finish and echoes new log lines. It stops on the home-page or
 * integrity log line, and otherwise answers the topmost visible view it has not answered yet.
 */
package com.beltavio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.beltavio.server.BuilderServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start run, not a test: the server stand-in starts with the data of -Dserver.data, the app JSON
 * of -Dapp.json lies in the app's cache file as a device's earlier download left it, and Robolectric
 * launches AppsBuilderMain as a launcher does. A user then answers each prompt with -Demail,
 * -Dusername and -Dpassword and presses each OK, until the home page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		BuilderServer server = Support.startServer();
		// The default example/server.json is relative to the working directory; the file needs
		// both promos and users objects, or getJSONObject throws.
		JSONObject data = new JSONObject(Files.readString(Path.of(System.getProperty("server.data", "example/server.json"))));
		for (Iterator<String> ids = data.getJSONObject("promos").keys(); ids.hasNext();) {
			String id = ids.next();
			server.promos.put(id, data.getJSONObject("promos").getString(id));
		}
		for (Iterator<String> ids = data.getJSONObject("users").keys(); ids.hasNext();) {
			String id = ids.next();
			JSONObject users = data.getJSONObject("users").getJSONObject(id);
			server.users.put(id, new HashMap<String, String>());
			for (Iterator<String> names = users.keys(); names.hasNext();) {
				String name = names.next();
				server.users.get(id).put(name, users.getString(name));
			}
		}
		File cache = Utilities.cacheJsonFile(app);
		cache.getParentFile().mkdirs();
		// REPLACE_EXISTING lets each run overwrite the file the last run left.
		Files.copy(Path.of(System.getProperty("app.json", "example/app.json")), cache.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		// A fixed ANDROID_ID makes the device_id sent with each request known in advance.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-run-device");
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		int logged = 0;
		View answered = null;
		// At most 1000 rounds of 10 ms idle plus a 10 ms sleep, about 20 seconds in all; after
		// that the server stops, whatever state the app has reached.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// The real sleep gives download threads time to answer, because idling the looper does
			// not wait for them.
			Thread.sleep(10);
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppsBuilderMain");
			for (; logged < logs.size(); logged++)
				System.out.println("app: " + logs.get(logged).msg);
			// Only the latest line is checked, so the loop ends as soon as the chain has finished
			// either way.
			if (logs.get(logs.size() - 1).msg.startsWith("home page") || logs.get(logs.size() - 1).msg.startsWith("app JSON"))
				break;
			View top = null;
			// Children are searched from the last added, which draws on top, back to the first,
			// and the first shown one is taken.
			for (int child = content.getChildCount() - 1; top == null && child >= 0; child--)
				if (content.getChildAt(child).isShown())
					top = content.getChildAt(child);
			// answered keeps a view from being pressed twice while its click is still being
			// handled.
			if (top == null || top == answered)
				continue;
			answered = top;
			if (top.findViewById(R.id.mbMessage) != null) {
				System.out.println("screen: message bar \"" + ((TextView) top.findViewById(R.id.mbMessage)).getText() + "\"; user presses its button");
				top.findViewById(R.id.mbButton).performClick();
			} else if (top.getId() == R.id.promopopupContainer) {
				System.out.println("screen: promo " + shadowOf((WebView) top.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data + "; user presses OK");
				top.findViewById(R.id.mbButton).performClick();
			} else if (top.findViewById(R.id.login).isShown()) {
				// A visible password field marks the login prompt; without one, the prompt asks
				// for an email.
				boolean login = top.findViewById(R.id.password).isShown();
				String entry = login ? System.getProperty("username", "ann") : System.getProperty("email", "ann@example.com");
				((EditText) top.findViewById(R.id.email)).setText(entry);
				((EditText) top.findViewById(R.id.password)).setText(System.getProperty("password", "secret"));
				System.out.println("screen: prompt \"" + ((TextView) top.findViewById(R.id.message)).getText() + "\"; user enters " + entry + " and presses OK");
				top.findViewById(R.id.login).performClick();
			}
		}
		server.stop();
	}
}
