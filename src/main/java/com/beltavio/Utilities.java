/*
 * Static helpers the application uses for network and login work. getRemoteFile is the one HTTP
 * path: url builds each address from the server base and a string resource filled with the app id,
 * and deviceData adds the device id to every request. checkForAppAuth runs the login view through
 * inflateLoginView, prepareDialogStyle and prepareRunnableAuth, posts the entries and handles the
 * answer on the main thread. logout undoes what a successful login stored. The cached app JSON is
 * read from a file under path_cache.
 */
package com.beltavio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.beltavio.AppsBuilderApplication.ABResult;
import com.beltavio.AppsBuilderApplication.DownloadData;
import com.beltavio.AppsBuilderApplication.OnABAuthListener;
import com.beltavio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class Utilities {

	public static class FileRequestQueue {
	}

	/**
	 * POSTs data form-encoded when it is not null, else GETs, on a background thread. The listener
	 * runs on that thread, with a null _result when the request failed. No caller asks for a cached
	 * answer, so cached is not read.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean cached) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadData response = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (data != null) {
						StringBuilder body = new StringBuilder();
						// Pairs join in the map's iteration order, which HashMap does not fix, and
						// only the first has no leading &; for example, a=1 and b="x y" give
						// a=1&b=x+y.
						for (Map.Entry<String, String> entry : data.entrySet())
							body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						// setDoOutput makes HttpURLConnection send a POST; a request with no body
						// stays a GET.
						connection.setDoOutput(true);
						connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
					}
					// getInputStream throws IOException for HTTP statuses of 400 and up, so those
					// also end with a null _result.
					response._result = read(connection.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (listener != null)
					listener.onAsyncDownloadComplete(response);
			}
		}).start();
	}

	private static String read(InputStream in) {
		// \A matches only at the start of input, so the one token is the whole stream; an empty
		// stream has no token and yields the empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}

	private static String url(Activity activity, int path) {
		// For example, a base S and a resource holding "%d/login" with app id 123 give S followed
		// by "123/login".
		return ((AppsBuilderApplication) activity.getApplication()).getServer() + String.format(activity.getString(path), AppsBuilderApplication.getAppId(activity));
	}

	private static HashMap<String, String> deviceData(Activity activity) {
		HashMap<String, String> data = new HashMap<String, String>();
		// Every request carries ANDROID_ID as device_id; the tests find registrations and logins
		// on the server by it.
		data.put("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		return data;
	}

	public static void registerDevice(Activity activity) {
		// No listener is passed, so a failed registration goes unnoticed.
		getRemoteFile(activity, url(activity, R.string.register_device), deviceData(activity), null, false);
	}

	public static boolean isNetworkAvailable(Activity activity) {
		NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, which counts as unavailable.
		return info != null && info.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// Without a focused view there is no window token, and nothing is hidden.
		if (focus != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * Ends the login that checkForAppAuth keeps: the auth time and the logout-button flags.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		// Removing auth_timeout is what makes checkForAppAuth prompt again. commit writes at once,
		// so the local login is gone before the server call below, even if that call fails.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		((AppsBuilderApplication) activity.getApplication()).setButtonLogout(activity, false, false);
		getRemoteFile(activity, url(activity, R.string.logout), deviceData(activity), listener, false);
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// Returns null when mailing_list is absent or is not an object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static View inflateLoginView(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		// The view sits on top of the content until a caller removes it; checkForAppAuth removes
		// it on success or on cancel.
		content.addView(view);
		return view;
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		// A clickable view keeps touches from falling through to the content below; bringToFront
		// keeps it over views added earlier.
		view.setClickable(true);
		view.bringToFront();
	}

	/**
	 * login runs yes and leaves the view, so a wrong entry can be retried. cancel removes the view
	 * and runs no; the home page has nothing to go back to, so it has no cancel.
	 */
	public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes, final Runnable no, boolean isHome) {
		view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		View cancel = view.findViewById(R.id.cancel);
		if (isHome)
			cancel.setVisibility(View.GONE);
		else
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSoftwareKeyboard(activity);
					((ViewGroup) view.getParent()).removeView(view);
					no.run();
				}
			});
	}

	/**
	 * A user with an auth time set is let in at once. Else the login view asks for username and
	 * password and the server decides; cancel reports FAILED.
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 means no auth time is stored. Any other value skips the prompt and reports SUCCESS
		// before this method returns.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View loginView = inflateLoginView(activity);
		prepareDialogStyle(activity, loginView);
		final EditText username = (EditText) loginView.findViewById(R.id.email);
		final EditText password = (EditText) loginView.findViewById(R.id.password);
		// The layout's email field is reused for the username. The visible password field is what
		// tells this prompt apart from the email-only one.
		username.setHint("username");
		username.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);

		prepareRunnableAuth(activity, loginView, new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = deviceData(activity);
				data.put("username", username.getText().toString());
				data.put("password", password.getText().toString());
				getRemoteFile(activity, url(activity, R.string.login), data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(final DownloadData response) {
						// The download listener runs on the request thread, so the view work is
						// posted to the main thread.
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
							@Override
							public void run() {
								boolean accepted = false;
								try {
									// A failed request leaves _result null, and a non-JSON body
									// throws; both count as refused, as does a body without
									// success.
									accepted = new JSONObject(response._result).optBoolean("success");
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (accepted) {
									// The auth time and logout flags are stored first, then the
									// view is removed, then success is reported. A refused entry
									// leaves the view in place for another try.
									app.setTimeoutAuthentication(activity);
									app.setButtonLogout(activity, true, isHome);
									((ViewGroup) loginView.getParent()).removeView(loginView);
									listener.onAuthListener(ABResult.SUCCESS);
								} else
									app.getAbMessageBar(activity, true).show("Wrong username or password.", "RETRY", -1, null);
							}
						});
					}
				}, false);
			}
		}, new Runnable() {
			@Override
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		}, isHome);
	}

	public static void verifyBluetooth(Activity activity, AppsBuilderApplication.OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter, meaning the device has no Bluetooth, reports false, the same as
		// Bluetooth switched off; the listener is called before this method returns.
		listener.callback(adapter != null && adapter.isEnabled());
	}

	/**
	 * The app JSON cached in path_cache, "" when there is none.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so it also gives "".
			return read(new FileInputStream(cacheJsonFile(context)));
		} catch (IOException e) {
			return "";
		}
	}

	static File cacheJsonFile(Context context) {
		// The path_cache format is filled with the app_id resource, and the file name is always
		// app.json; the tests and the start run write here to seed the cached JSON.
		return new File(String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)), "app.json");
	}
}
