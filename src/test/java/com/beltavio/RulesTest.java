/*
 * Robolectric tests of the application's JSON and preferences rules that need no server: category
 * paths, one-shot feeds, where the app JSON is loaded from, the integrity and beacons checks, and
 * the first-start and parse info values. Each test starts from cleared app JSON and an activity
 * that is built but not created.
 */
package com.beltavio;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.beltavio.AppsBuilderApplication.ABResult;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final AppsBuilderApplication app = Support.app();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Support.clearJsonApp();
		// get() without setup() skips onCreate, so no start-up chain runs; the activity serves
		// only as an argument.
		activity = Robolectric.buildActivity(Activity.class).get();
	}

	@Test
	public void categoryPathReachesNestedChildren() throws Exception {
		JSONObject json = new JSONObject("{\"categories\": [{\"title\": \"a\"}, {\"title\": \"b\", \"child\": [{\"title\": \"b0\"}]}]}");
		AppsBuilderApplication.setJsonApp(app, json);
		// An empty path yields the app JSON object itself, not a copy.
		assertSame(json, AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>()));
		// Path [1, 0] means categories index 1, then its child index 0. The array becomes that
		// node's child list, so [1, 0, 0] reaches b00.
		app.addContentToTree(activity, new ArrayList<>(Arrays.asList(1, 0)), new JSONArray("[{\"title\": \"b00\"}]"));
		assertEquals("b00", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1, 0, 0))).optString("title"));
		assertEquals("b", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1))).optString("title"));
		// Category a has no child array, so a path through it gives null instead of throwing.
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 0))));
	}

	@Test
	public void feedIsReadOnce() throws Exception {
		// setNextFeed returns the preferences key it stored the feed under; getFeed removes that
		// key as it reads, so a second read gives null.
		String key = app.setNextFeed(activity, new JSONObject("{\"feed\": 1}"));
		assertEquals(1, app.getFeed(activity, key).optInt("feed"));
		assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
		assertNull(app.getFeed(activity, key));
	}

	@Test
	public void jsonAppComesFromMemoryThenPreferencesThenCacheFile() throws Exception {
		File cache = Utilities.cacheJsonFile(app);
		cache.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(cache)) {
			writer.write("{\"from\": \"file\"}");
		}
		try {
			// With nothing in memory or preferences after clearJsonApp, the cache file answers,
			// and the next check shows it is then held in memory.
			assertEquals("file", AppsBuilderApplication.getJsonApp(app).optString("from"));
			app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("json", "{\"from\": \"preferences\"}").commit();
			// The value loaded from the file is still held in memory, so the string just stored in
			// preferences is not read.
			assertEquals("file", AppsBuilderApplication.getJsonApp(app).optString("from"));
			Support.clearJsonApp();
			assertEquals("preferences", AppsBuilderApplication.getJsonApp(app).optString("from"));
		} finally {
			// Deleted in finally, so a failed assertion does not leave the file for other tests to
			// load.
			cache.delete();
		}
	}

	@Test
	public void integrityAndBeaconsNeedNonEmptyArrays() throws Exception {
		// A null JSON, a missing categories key, an empty array and a null value all fail; only a
		// non-empty categories array passes.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{}")));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\": []}")));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\": null}")));
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, new JSONObject(Support.CATEGORIES)));
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\": []}"));
		assertFalse(AppsBuilderApplication.hasBeacons(activity));
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\": null}"));
		assertFalse(AppsBuilderApplication.hasBeacons(activity));
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\": [{\"id\": 1}]}"));
		assertTrue(AppsBuilderApplication.hasBeacons(activity));
	}

	@Test
	public void preferencesRules() throws Exception {
		// isFirstStart answers true once and then false, because the first call records that the
		// app has started.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
		// An id is stored as application_id; with null ids the stored object is empty.
		AppsBuilderApplication.setParseInfo(app, "id", null);
		assertEquals("id", app.getParseInfo(app).optString("application_id"));
		AppsBuilderApplication.setParseInfo(app, null, null);
		assertEquals(0, app.getParseInfo(app).length());
	}
}
