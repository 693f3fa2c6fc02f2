// Stand-in for Play services' LocationClient (a device service, not to be had here): there is no
// location provider to connect to, so it only lets the app's code run.
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {

	public LocationClient(Context context) { }

	/**
	 * Does nothing, where the real client connects and reports to its connection callbacks.
	 */
	public void connect() { }
}
