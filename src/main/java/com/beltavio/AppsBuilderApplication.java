/*
 * Holds app-wide state for a generated app: a static copy of the app's JSON description, the demo
 * flag, the app id and a shared image request queue, plus many flags kept in one private
 * SharedPreferences file. init reads the launching intent and either reports PUSH mode or resets
 * the layout flags, resolves the server, starts location retrieval and device registration, then
 * reports DEMO or RELEASE. Screens read and extend the cached JSON tree through getJsonApp,
 * getABCategory and addContentToTree. They chain startup jobs such as mailingList, promoPopup and
 * beacons through OnJobCompleteListener callbacks. The class is also the Facebook session
 * callback, so facebookLoginClicked must run first to set the activity and listener that the
 * callback later uses.
 */
package com.beltavio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.beltavio.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Static fields live as long as the process and are shared by every caller. Instance fields belong
 * to this Application object.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	public interface ABSwipeToRefreshListener {
		void onRefresh();
	}


	/**
	 * Written only by init through setAppDemo. It stays false until init has run on a non-push
	 * start.
	 */
	private static boolean demo;
	/**
	 * In-memory server base URL. getServer overwrites it with the baseurl resource whenever the
	 * app is not a demo.
	 */
	private String server;
	/**
	 * Zero means "not loaded yet". getAppId then parses it from the app_id string resource.
	 */
	private static int APP_ID = 0;
	
	public static final String AB_SERVICES = "com.beltavio.intent.action.services";
	public static final String AB_BROADCAST = "com.beltavio.intent.action.broadcast";
	public static final String AB_BEACONS_SERVICES = "com.beltavio.intent.action.beacons_services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	/**
	 * 4 * 1024 * 1024 = 4,194,304, the size passed to the bitmap cache that getImageLoader
	 * creates.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;
	private static final String TAG = "AppsBuilderApplication";
	/**
	 * Name of the single preferences file that every getter and setter here opens in private mode.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.beltavio.AB_SHARED_PREFERENCES";
	/**
	 * Read through getGoogleServicesLocationClient, which asks AppsBuilderExtra to set it when it
	 * is still null.
	 */
	public static LocationClient mLocationClient;
	
	
	/**
	 * Set to true once facebookLoginClicked starts opening a session. facebookView checks it
	 * together with a closed session.
	 */
	public boolean facebookSessionStarted=false;
	
	public static final int MENU_LOGOUT = 0x00FFFFF1;
	public static final int MENU_PROFILE = 0x00FFFFF2;
	
	// AUDIO
	public static final int AB_NOTIFICATION_AUDIO = 0;
	// APPSBUILDER PUSH NOTIFICATION
	public static final int AB_NOTIFICATION_PUSH = 1;
	/**
	 * Intent extra key. init treats any non-null value under it, even an empty string, as a launch
	 * from a push notification.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.beltavio.PUSH_INTENT";
	
	public static enum ABMode {
		DEMO, RELEASE, PUSH
	}
	
	public static enum ABResult {
		SUCCESS, FAILED
	}

	/**
	 * Static in-memory app description. setJsonApp and getJsonApp keep it and the "json"
	 * preference in step.
	 */
	private static JSONObject jsonApp;
	private static WebView advWebView;
	
	private Activity activity;
	/**
	 * Set by facebookLoginClicked and invoked by facebookView once the session opens.
	 */
	private OnABAuthListener authCallback;
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	private static RequestQueue requestImgQueue;
	/**
	 * Holds the last value returned by getFeed, null after a failed read.
	 */
	private JSONObject feeds;
	private boolean gpsEnabled;
	
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	/**
	 * Created on first use by getMediaPlayer, so every caller shares one player.
	 */
	private FFmpegMediaPlayer player;
	private boolean noLandscape;

	public interface OnJobCompleteListener {
		public void callback(ABResult response);
	}
	
	public static interface OnSuccessListener {
		public void callback(boolean response);
	}

	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}
	
	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject response);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}

	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Only reads the stored parse info and discards the result; nothing is registered by this
		// call itself.
		registerToExternalPushService(getApplicationContext());
		
		
	}
	
	public void registerToExternalPushService(Context context)
	{
		getParseInfo(context);
	}
	

	/**
	 * Decides the start mode and reports it once through the callback. On the push path none of
	 * the setup below runs, so the server, demo flag and app id keep whatever values they had.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
		
		// Check if AppsBuilder Starts from PUSH NOTIFICATION
		Intent i=activity.getIntent();
		String pushStart = i.getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
		if(pushStart!=null)
		{
			callback.callback(ABMode.PUSH);
		}
		else
		{

			// The layout flags and landscape flag are reset on every normal start, so values from
			// an earlier run never carry over.
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);

			// Demo mode is on only when the resource is exactly "1"; any other text means release.
			setAppDemo(getString(R.string.demo).equals("1"));

			// A null server makes setServer fall back to the baseurl resource and store it in
			// preferences.
			setServer(activity, null);

			setGpsEnabled(getString(R.string.gps).equals("1"));

			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);

			Utilities.registerDevice(activity);

			// Turns the bluetooth notification preference on at every normal start, overwriting
			// any earlier false.
			enableBluetoothNotification(getApplicationContext(),true);

			if (isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				// parseInt throws NumberFormatException if the app_id resource is not an integer,
				// and the RELEASE callback is then never reached.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * Returns true only when "beacons" holds a non-empty array. A key holding any other type, or
	 * an empty array, gives false.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean beacons = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray b = getJsonApp(activity).optJSONArray("beacons");
			if (b != null && b.length() > 0)
				beacons = true;
		}
		return beacons;
	}

	public MessageBar getAbMessageBar(Activity activity, boolean fromAlertDialog) {
		// The shared instance is re-initialised with the given activity on every call, so the bar
		// always attaches to the current screen.
		MessageBar abMessageBar = MessageBar.getInstance(activity);
		abMessageBar.init(activity, fromAlertDialog);
		return abMessageBar;
	}
	
	public static LocationClient getGoogleServicesLocationClient(Context context)
	{
		// When the client is null, AppsBuilderExtra is asked to set it up. The field is then
		// returned as it stands after that call.
		if(mLocationClient==null)
		{
			AppsBuilderExtra abextra = new AppsBuilderExtra();
			abextra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}
	
	private void setAppDemo(boolean enabled) {
		AppsBuilderApplication.demo = enabled;
	}

	public static boolean isDemoApp() {
		return demo;
	}

	public static RequestQueue getRequestImgQueue(Activity activity) {
		// Created once per process. The cache directory is the path_cache format filled with the
		// app id, followed by "/images".
		if (requestImgQueue == null) {
			requestImgQueue = Volley.newRequestQueue(activity, String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images");
		}

		return requestImgQueue;
	}

	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}

	public static ImageLoader getImageLoader(Activity activity) {
		// The loader and its memory cache are created together, once, on top of the shared image
		// queue.
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}

		return mImageLoader;
	}
	
	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}

	private void setGpsEnabled(Boolean enabled) {
		gpsEnabled = enabled;
	}

	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * Stores two flags: whether the menu logout button is shown, and whether it is shown on the
	 * home screen.
	 */
	public void setButtonLogout(Context context, boolean status, boolean home) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // Each put is committed on its own, so the two flags are written one after the other.
	    editor.putBoolean("auth_buttonMenuLogout", status).commit();
	    editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
	}

	public boolean getButtonLogoutEnabled(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public void enableBluetoothNotification(Context context, boolean value) {
	    SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, AppsBuilderApplication.MODE_PRIVATE);
	    settings.edit().putBoolean("enabled_bluetooth_notification", value).commit();
	}
	
	public boolean isEnabledBluetoothNotification(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).getBoolean("enabled_bluetooth_notification", false);
	}

	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean enabled) {
		isLayoutFixedMenu = enabled;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	public void setAppLayoutTab(Boolean enabled) {
		isLayoutTab = enabled;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean enabled) {
		isLayoutTabSlide = enabled;
	}
	
	public static void setUrbanairshipInfo(Context context, String gcmSender, String appKey, String appSecret) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // Passing all three as null deletes the stored entry. If any one is non-null, all three
	    // are stored together. org.json drops a key whose value is null, so null fields are simply
	    // absent from the saved object.
	    if (gcmSender == null && appKey == null && appSecret == null) {
	    	editor.remove("urbanairship").commit();
	    	return;
	    }

		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", gcmSender);
			infos.put("app_key", appKey);
			infos.put("app_secret", appSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    editor.putString("urbanairship", infos.toString()).commit();
	}
	
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    JSONObject infos = null;
	    
		try {
			// A missing entry parses "{}" to an empty object. Text that cannot be parsed returns
			// null here, unlike getParseInfo.
			infos = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return infos;
	}
	
	public static void setParseInfo(Context context, String applicationId, String clientKey) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // The entry is deleted only when both values are null; otherwise a JSON object with both
	    // keys is stored.
	    if (applicationId == null && clientKey == null)
	    	editor.remove("parse").commit();
	    else
	    {
		    JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		    editor.putString("parse", infos.toString()).commit();
	    }
	}
	
	public JSONObject getParseInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    JSONObject infos;
		try {
			// Unparseable stored text falls back to an empty object, so this method never returns
			// null.
			infos = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			infos = new JSONObject();
		}
	    return infos;
	}

	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // Stores the current time in milliseconds since the epoch, not a duration.
	    editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(Context context) {
		// Returns -1 when no time was ever stored.
		return (context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getLong("auth_timeout", -1));
	}

	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    // The first call on a fresh install returns true and flips the stored flag. Every later
	    // call returns false.
	    boolean firstStart = settings.getBoolean("first_start", true);
	    if(firstStart) settings.edit().putBoolean("first_start", false).commit();
	    return firstStart;
	}

	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    settings.edit().putString("appsbuilderid", abId).commit();
	    
	}
	
	public static String getAppsBuilderId(Context context) {
		// Returns an empty string when no id was ever stored.
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("appsbuilderid", "");
	}
	
	public void setAppId(Activity activity, int appId) {
		// The activity is not used. The value is static, so getAppId returns it from then on
		// without reading the resource.
		APP_ID = appId;
	}

	public void setServer(Activity activity, String server) {
		// TextUtils.isEmpty already covers null, so both null and "" fall back to the baseurl
		// resource.
		if (server != null && !TextUtils.isEmpty(server))
			this.server = server;
		else
			this.server = activity.getString(R.string.baseurl);

		// The chosen server is persisted so that getServer in demo mode can restore it after the
		// process restarts.
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("server", this.server).commit();

	}

	/**
	 * Release builds always use the baseurl resource. Demo builds use the field, then the stored
	 * "server" value, then the resource.
	 */
	public String getServer() {
		if (!isDemoApp())
			server = getString(R.string.baseurl);
		else if (server == null) {
			SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}

	public static int getAppId(Context context) {
		// Zero marks "unset", so an app id of 0 is parsed again from the resource on every call.
		if (APP_ID == 0)
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		return APP_ID;
	}
	
	public String setNextFeed(Activity activity, JSONObject feeds) {
		// The key is the current time in milliseconds as text. Two calls in the same millisecond
		// get the same key, and the second overwrites the first.
		String key = String.valueOf(System.currentTimeMillis());
		try {
			// Any failure, including null feeds, is caught and logged. The key is still returned
			// even though nothing was stored under it.
			activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return key;
	}
	
	/**
	 * Each key can be read once: the entry is removed before its text is parsed. A key that is
	 * missing or already read gives null.
	 */
	public JSONObject getFeed(Activity activity, String idString) {
		String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(idString, "");
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(idString).commit();
		try {
			feeds =  new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
			// The result is also kept in the feeds field, so a failed read clears whatever that
			// field held before.
			feeds = null;
		}
		return feeds;
	}
	
	/**
	 * A null argument is ignored and the previous copy is kept. Otherwise both memory and
	 * preferences are replaced.
	 */
	public static void setJsonApp(Context context, JSONObject jsonApp) {
		if (jsonApp != null) {
			AppsBuilderApplication.jsonApp = jsonApp;
			SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString("json", jsonApp.toString()).commit();
		}
	}
	
	public static JSONObject getJsonApp(Context context) {
		
		// Loads lazily, in this order: memory, the "json" preference, then the cache file from
		// Utilities.
		if (jsonApp == null) {
			String sInfos = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
			if (TextUtils.isEmpty(sInfos)) 
				sInfos = Utilities.getCacheJsonFile(context);
			
			try {
				// If parsing fails, jsonApp stays null and the method returns null. The load is
				// then retried on the next call.
				jsonApp =  new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();			}
			
			// Writing the loaded value back into preferences lets the next cold start skip the
			// cache file. getAppId may parse the resource here, and setJsonApp ignores null.
			if (getAppId(context) !=  0)
				setJsonApp(context, jsonApp);
		}
		return jsonApp;
	}
	
	
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	
	
	public boolean getFacebookAuthenticate() {
		return getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).getBoolean("facebookAuth", false);
	}
	
	// ***************************** Mailing List ***************************** //
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    settings.edit().putBoolean("mailing_list", registered).commit();
	}
	
	public boolean getMailingListRegistered() {
		return getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).getBoolean("mailing_list", false);
	}
	// ***************************** End Mailing List ***************************** //
	
	
	public FFmpegMediaPlayer getMediaPlayer() {
		// Created lazily and reused, so all audio goes through one player.
		if (player == null)
			player =  new FFmpegMediaPlayer();
		
		return player;
		
	}
	
	/**
	 * Returns SUCCESS only when the JSON has a non-empty "categories" array. Null or missing data
	 * gives FAILED.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
		ABResult result = ABResult.FAILED;
		
		if(jsonApp != null && jsonApp.has("categories") && jsonApp.optJSONArray("categories") != null && jsonApp.optJSONArray("categories").length() > 0 ) {
			result = ABResult.SUCCESS;
		}
		
		return result;
	}
	
	public void logout(final Activity activity, final OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(activity, listener);
	}
	
	public void checkAuthApp(final Activity activity, final View view, final JSONObject json, final OnABAuthListener listener, final boolean isHome) {
		// Authentication is required only when pageoption.auth exists and its "enable" is not
		// false; a missing "enable" counts as true.
		JSONObject    auth = null;
		boolean enable = false;
		try {
			// A "pageoption" that is not an object makes optJSONObject return null. The
			// NullPointerException is caught, auth stays null, and the listener gets SUCCESS.
			if (json != null && json.has("pageoption"))
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			if (auth != null)
				enable = auth.optBoolean("enable", true);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// The check itself runs on the UI thread. With no auth, the listener is called at once on
		// the caller's thread.
		if(auth != null && enable) {
			// verifica se l'utente e autenticato;
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});

		} else listener.onAuthListener(ABResult.SUCCESS);
	}
	
	/**
	 * With a null activity the runnable is dropped silently and never runs.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		if(parent!=null)
			parent.runOnUiThread(runnable);
	}
	
	// remove auth buttons if pageoption auth is disabled
	public void checkForAuth(Activity activity) {
		// A null app JSON throws inside the try and is only logged.
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		JSONObject pageoption  = null;
		try {
			pageoption = jsonApp.optJSONObject("pageoption");
			if (pageoption != null) {
				// Logout buttons are turned off only when pageoption exists without "auth". A
				// missing pageoption leaves the stored flags as they are.
				if (!pageoption.has("auth"))
					setButtonLogout(activity, false, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the user once for an email for the mailing list. The callback always ends with SUCCESS,
	 * after submission, decline, or when no prompt is needed.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		
		// No prompt is shown when the list config is missing or disabled, or when an earlier
		// answer is stored.
		if (mailingList == null || !mailingList.optBoolean("enable", false) || getMailingListRegistered())
			callback.callback(ABResult.SUCCESS);
		else {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			final Runnable yesClick = new Runnable() {			
				@Override
				public void run() {
		    		Utilities.hideSoftwareKeyboard(activity);
		    		
		    		boolean cancel = false;
					EditText emailView = (EditText) activity.findViewById(R.id.email);
					String emailSet = emailView.getText().toString();
					
					EmailValidator ev = EmailValidator.getInstance();
					// An empty or malformed address shows a retry message. Registration is not
					// recorded and the callback is not called on that path.
					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet))
						cancel = true;
		    		
		    		MessageBar mMessageBar = getAbMessageBar(activity, false);
		    		if (cancel)
		    			mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() { }
		    			});
		    		else {
		    			
		    			// Marked as registered before the request is sent, so the prompt does not
		    			// come back even if the request fails.
		    			setMailingListRegistered(true);
		    			// hide login button (if any)
		        		activity.findViewById(R.id.login).setVisibility(View.GONE);
		    			
		    			HashMap<String, String> data = new HashMap<String, String>();
		    			String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
		    			data.put("email", emailSet);
		    			// A null listener means the server response is ignored.
		    			Utilities.getRemoteFile(activity, sUrl, data, null, false);
		    			
		    			// The job completes only when the user taps OK on the thank-you message.
		    			mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
		    			});
		    		}
				}
			};
			
			
			final Runnable noClick = new Runnable() {			
				@Override
				public void run() {
					// Declining is also stored as registered, so the user is not asked again.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			
			// The dialog is built on the UI thread, because this method may be called from a
			// background callback.
			prepareRunnableMainThread(activity, new Runnable() {				
				@Override
				public void run() {
					// ask email
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
		    		
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.email);
					
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	        		emailView.setVisibility(View.VISIBLE);
	        		
	        		Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
			});
		}
	}

	public void promoPopup(final Activity activity,  final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// prepare url
    	String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
    	Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// A missing "message" gives an empty string through optString, and the job
					// then completes at once with nothing shown.
					final String content = new JSONObject(response._result).optString("message");
					
					if (TextUtils.isEmpty(content))
						listener.callback(ABResult.SUCCESS);
					else {
						
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						
						// Posting to the content view runs the view work on the UI thread, since
						// the download callback may not run there.
						container.post(new Runnable() {							
							@Override
							public void run() {
								// inflate with a root attaches the layout and returns that root,
								// so the popup container is looked up by id.
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								final WebView mWebView = (WebView) mContainer.findViewById(R.id.content);

								
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// The popup is only hidden, not removed. The listener
										// fires only when OK is tapped.
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								
								// The server is used as base URL so that relative links and images
								// in the HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					// Any failure, such as bad JSON or a null response, is logged and startup goes
					// on with SUCCESS.
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}
	
	/**
	 * Walks the category tree by index and sets the "child" array of the last node. For example,
	 * [2, 0] goes to categories[2].child, then puts childCategories as child of its element 0. An
	 * empty or null list does nothing.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		
		JSONArray categories = null;
		if (position == null || position.size() == 0)
			return;
		
		try {
			// getJSONArray throws on missing keys or bad indexes. The exception is caught, so the
			// tree is left as far as it got and unchanged.
			categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");

			for (int i = 0; i < position.size() - 1; i++)
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");	
				
			categories.getJSONObject(position.get(position.size() - 1)).put("child", childCategories);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same index walk as addContentToTree, but returns the node. For example, [1, 3]
	 * returns categories[1].child[3]. Null or empty positions return the whole app JSON, and any
	 * missing node gives null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
		
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		if (positions == null || positions.size() == 0)
			return json;
		
		try {
			JSONArray categories = json.getJSONArray("categories");
			for (int i = 0; i < positions.size() - 1; i++)
				categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");	
			json = categories.getJSONObject(positions.get(positions.size() - 1));
		} catch(NullPointerException e) {
			e.printStackTrace();
			json = null;
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}
	

	/**
	 * Keeps the activity and callback for the session callback, then restores, builds or reuses a
	 * session and opens it for reading when it is not open yet.
	 */
	public void facebookLoginClicked(final Activity activity, String facebookId, Bundle savedInstanceState, final OnABAuthListener callback) {
	    Session session = null;
	    this.activity= activity;
	    this.authCallback = callback;
		
		 if (session == null) {
	        if (savedInstanceState != null) {
	            // The session is restored from saved state first, so a rotation keeps the login in
	            // progress.
	            session = Session.restoreSession(activity, null, this, savedInstanceState);
	        }
	        if (session == null) {
	            session = new Session.Builder(activity).setApplicationId(facebookId).build();
	        }
	        Session.setActiveSession(session);
	        // A token already loaded from storage is opened at once, without asking the user.
	        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
	        	 session.openForRead(new Session.OpenRequest(activity).setCallback(this));
	        }
	    }

	    // A new login is attempted only from the created, closed or failed-closed states. Without
	    // a network, a message bar is shown instead.
	    if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
	    	
	    	if (Utilities.isNetworkAvailable(activity)) {
	    		
	    		if(session.isOpened() || session.isClosed()) {
	    			 Session.openActiveSession(activity, true, this);
	    				facebookSessionStarted=true;
	    		}
	    		else { 
	    			facebookSessionStarted=true;
	    			session.openForRead(new Session.OpenRequest(activity).setCallback(this));
	    		}
	    	}
	    	else {
	    		
	    		AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
				app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
	    	}
	    }
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
	    facebookView(session);
	}

	private void facebookView (final Session session) {
	    // On an open session, the auth flag is stored and the token is sent to the server on a new
	    // thread. The returned user_profile is then saved.
	    if (session.isOpened()) {
	        setFacebookPreferences(true);
	        Thread t = new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	            	HashMap<String, String> data = new HashMap<String, String>();
	            			String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
	            			data.put("token", session.getAccessToken());
	            			
	            			Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
								@Override
								public void onAsyncDownloadComplete(DownloadData response) {
									String sResponse = response._result;
									// getter user profile
									try {
										JSONObject jResponse = new JSONObject(sResponse);
		            					// A response without user_profile makes opt return null.
		            					// The exception is swallowed and the stored profile is
		            					// left unchanged.
		            					app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
		            				} catch (Exception e) {}
								}
							}, false);
	            }

	        });
	        t.start(); // spawn thread
			// The auth listener is called right after the thread starts, without waiting for the
			// server's reply.
			authCallback.onAuthListener(ABResult.SUCCESS);
	    } else if (facebookSessionStarted && session.isClosed()) {

	    }
	}

	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
	    Session session = Session.getActiveSession();
	    // Closing clears the cached token, so the next login asks the user again.
	    if (!session.isClosed()) {
	        session.closeAndClearTokenInformation();
	        app.setFacebookPreferences(false);
	    }
	}

	// *********************************************** BEACONS ******************************************************//
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!AppsBuilderApplication.hasBeacons(activity))
			callback.callback(ABResult.SUCCESS);
		else {
			JSONArray ibeacons;
			JSONObject ibeacon;
			JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
			
			ibeacons = json.optJSONArray("beacons");
	
			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> ids = new ArrayList<>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// All stored beacons are disabled first. Those still in the JSON then get their
				// enabled value back, and the rest stay disabled.
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons();
				
				// The ids already stored decide, per JSON entry, between update and insert, so no
				// id is inserted twice.
				while (c.moveToNext())
					ids.add(c.getInt(c.getColumnIndex("_id")));
				c.close();
				for(int x = 0; x < ibeacons.length(); x++) {
					ibeacon = ibeacons.optJSONObject(x);
					if (ids.contains(ibeacon.optInt("id")))
						dbHelper.updateBeacon(ibeacon.optInt("id"),
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"), ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					else
						dbHelper.addBeacon(ibeacon.optInt("id"),
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"), ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"), ibeacon.optInt("timeout"));
				}
				dbHelper.close();
				// The job completes after the Bluetooth check whatever boolean it reports.
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
				
			}
		}
	}
	
	public void setUserProfile(Context context, String profile) {
	    SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    settings.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).getString("user_profile", "");
	}
	
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		// A profile counts as present only above three characters. The default "" or an empty
		// object "{}" (2 characters) gives false.
		return profile.length() > 3;
	}
	
	/**
	 * Result holder passed to download listeners: _result holds the response text and _args an
	 * optional bundle.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}
	
}
