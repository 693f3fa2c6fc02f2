/*
 * Robolectric tests of what the app keeps locally: beacon rows in its database, and images fetched
 * through its Volley image loader. The beacon test launches on one app JSON, then swaps the JSON
 * with setJsonApp and calls beacons directly, reading the table back after each step. The image
 * test serves a PNG from a local HTTP server and polls the main looper until a bitmap arrives.
 */
package com.beltavio;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.beltavio.AppsBuilderApplication.ABResult;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	private final AppsBuilderApplication app = Support.app();

	/**
	 * Maps each row's _id to "enabled message", so id 1 with enabled 1 and message one gives 1 ->
	 * "1 one"; it opens and closes its own adapter.
	 */
	private Map<Integer, String> beaconRows() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app);
		db.open();
		Map<Integer, String> rows = new HashMap<>();
		Cursor c = db.getAllBeacons();
		while (c.moveToNext())
			rows.put(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("enabled")) + " " + c.getString(c.getColumnIndex("message")));
		db.close();
		return rows;
	}

	@Test
	public void beaconsInsertUpdateAndDisable() throws Exception {
		AppsBuilderMain activity = Support.launch("{\"categories\": [{}], \"beacons\": [{\"id\": 1, \"enabled\": true, \"message\": \"one\"}, {\"id\": 2, \"enabled\": true, \"message\": \"two\"}]}");
		Support.waitFor(() -> Support.logged("home page SUCCESS"));
		assertEquals(Map.of(1, "1 one", 2, "1 two"), beaconRows());
		List<ABResult> results = new CopyOnWriteArrayList<>();
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\": [{\"id\": 2, \"enabled\": true, \"message\": \"new\"}, {\"id\": 3, \"message\": \"three\"}]}"));
		app.beacons(activity, results::add);
		// Beacon 1, absent from the new list, stays but is disabled; 2 takes the new message; 3,
		// sent without enabled, is stored as 0.
		assertEquals(Map.of(1, "0 one", 2, "1 new", 3, "0 three"), beaconRows());
		// This JSON has no beacons key, yet the second call is still expected to report SUCCESS.
		AppsBuilderApplication.setJsonApp(app, new JSONObject(Support.CATEGORIES));
		app.beacons(activity, results::add);
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS), results);
	}

	@Test
	public void imageLoaderFetchesAnImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system pick a free port, read back through getAddress for the URL.
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/a.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		AppsBuilderMain activity = Support.started();
		List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
		AppsBuilderApplication.getImageLoader(activity).get("http://127.0.0.1:" + images.getAddress().getPort() + "/a.png", new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Volley's ImageLoader may first call back with a null bitmap while the request is
				// in flight, so only real bitmaps count.
				if (response.getBitmap() != null)
					bitmaps.add(response.getBitmap());
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				fail(error.toString());
			}
		});
		try {
			Support.waitFor(() -> !bitmaps.isEmpty());
		} finally {
			// Runs even when waitFor's assertion fails, so the port is released.
			images.stop(0);
		}
		// Width 4 matches the 4x3 image written above.
		assertEquals(4, bitmaps.get(0).getWidth());
	}
}
