/*
 * Robolectric tests of launching AppsBuilderMain against the server run by Support.WithServer. A
 * plain launch reports RELEASE, sets up the application's values and location client, and
 * registers the device. A launch carrying the push extra reports PUSH and starts nothing.
 */
package com.beltavio;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Support.WithServer {

	private final AppsBuilderApplication app = Support.app();

	@Test
	public void launchReportsReleaseRegistersTheDeviceAndRunsTheChain() throws Exception {
		// Cleared first, so the checks below show that this launch created the location client.
		AppsBuilderApplication.mLocationClient = null;
		AppsBuilderMain activity = Support.started();
		assertTrue(Support.logged("mode RELEASE"));
		assertEquals(Integer.parseInt(app.getString(R.string.app_id)), AppsBuilderApplication.getAppId(activity));
		assertEquals(app.getString(R.string.baseurl), app.getServer());
		assertTrue(app.isEnabledBluetoothNotification(app));
		assertSame(AppsBuilderApplication.mLocationClient, AppsBuilderApplication.getGoogleServicesLocationClient(app));
		assertNotNull(AppsBuilderApplication.mLocationClient);
		assertSame(app.getMediaPlayer(), app.getMediaPlayer());
		Support.waitFor(() -> server.devices.contains(Support.DEVICE));
	}

	@Test
	public void pushStartRunsNothingElse() throws Exception {
		Intent push = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "");
		Robolectric.buildActivity(AppsBuilderMain.class, push).setup();
		assertTrue(Support.logged("mode PUSH"));
		assertFalse(app.isEnabledBluetoothNotification(app));
		// A fixed wait gives any background request time to arrive before the test checks that
		// none was made.
		Thread.sleep(200);
		assertTrue(server.devices.isEmpty());
		assertFalse(Support.logged("home page SUCCESS"));
	}
}
