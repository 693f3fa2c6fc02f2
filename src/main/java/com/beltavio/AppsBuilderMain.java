/*
 * Launcher activity that hands itself to the application's init, which reports a mode through a
 * callback. Any mode but PUSH runs the start-up chain. The chain reads the app JSON and stops if
 * the integrity check fails. It then checks auth and runs beacons, mailing list and promo popup
 * one after another, each from the previous job's callback. It ends with the home-page auth check,
 * whose result it logs.
 */
package com.beltavio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.beltavio.AppsBuilderApplication.ABMode;
import com.beltavio.AppsBuilderApplication.ABResult;
import com.beltavio.AppsBuilderApplication.OnABAuthListener;
import com.beltavio.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

public class AppsBuilderMain extends Activity {

	public interface OnABModeListener {
		void callback(ABMode mode);
	}

	/**
	 * The start run and the tests follow the chain through this tag's "mode", "home page" and "app
	 * JSON" lines, so renaming the tag or those messages breaks them.
	 */
	private static final String TAG = "AppsBuilderMain";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppsBuilderApplication) getApplication()).init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				Log.i(TAG, "mode " + mode);
				if (mode != ABMode.PUSH)
					start();
			}
		});
	}

	/**
	 * The start-up chain: each step runs from the previous step's callback, and an app JSON that
	 * fails the integrity check stops it.
	 */
	private void start() {
		final Activity activity = this;
		final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		final JSONObject json = AppsBuilderApplication.getJsonApp(this);
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			Log.i(TAG, "app JSON failed the integrity check");
			return;
		}
		// checkForAuth is not waited on; beacons starts as soon as it returns.
		app.checkForAuth(this);
		// Each job's response is ignored: the next step runs whatever the job reports.
		app.beacons(this, new OnJobCompleteListener() {
			@Override
			public void callback(ABResult response) {
				app.mailingList(activity, new OnJobCompleteListener() {
					@Override
					public void callback(ABResult response) {
						app.promoPopup(activity, new OnJobCompleteListener() {
							@Override
							public void callback(ABResult response) {
								// The home page's own auth check, on the same JSON read at the
								// start; its logged result is what the runs and tests wait for.
								app.checkAuthApp(activity, null, json, new OnABAuthListener() {
									@Override
									public void onAuthListener(ABResult result) {
										Log.i(TAG, "home page " + result);
									}
								}, true);
							}
						});
					}
				});
			}
		});
	}
}
