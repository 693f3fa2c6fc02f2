/*
 * Robolectric tests of the application's server jobs against the server run by Support.WithServer:
 * mailing-list sign-up, promo popup, page login and logout, and Facebook login. Each test launches
 * or starts the main activity and drives its views with text and clicks. It then waits on the
 * emails, logins and tokens the server records, or on results, which collects every job callback
 * in order.
 */
package com.beltavio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.beltavio.AppsBuilderApplication.ABResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends Support.WithServer {

	/**
	 * One category passes the integrity check and the enabled mailing list stops the chain at its
	 * prompt, with "Join us" as the prompt and "Thanks" as the bar shown after sign-up.
	 */
	private static final String MAILING = "{\"categories\": [{}], \"mailing_list\": {\"enable\": true, \"message\": \"Join us\", \"message_thx\": \"Thanks\"}}";
	private final AppsBuilderApplication app = Support.app();
	private final List<ABResult> results = new CopyOnWriteArrayList<>();

	private void enter(AppsBuilderMain activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	@Test
	public void mailingListSignsUpAValidEmailOnce() throws Exception {
		AppsBuilderMain activity = Support.launch(MAILING);
		// The email field appearing marks the mailing-list prompt, shown after beacons.
		Support.waitFor(() -> activity.findViewById(R.id.email) != null);
		assertEquals("Join us", ((TextView) activity.findViewById(R.id.message)).getText().toString());
		// An empty and a malformed address are both refused with the bar message, and neither is
		// sent.
		for (String email : new String[] { "", "not-an-email" }) {
			enter(activity, R.id.email, email);
			activity.findViewById(R.id.login).performClick();
			assertEquals("Please insert a valid email.", Support.bar(activity));
		}
		enter(activity, R.id.email, "ann@example.com");
		activity.findViewById(R.id.login).performClick();
		Support.waitFor(() -> server.emails.contains("ann@example.com"));
		// Exactly one sign-up reached the server, since the refused entries were never posted.
		assertEquals(1, server.emails.size());
		assertEquals("Thanks", Support.bar(activity));
		// The chain waits on the thanks bar, and only pressing its button lets it go on to the
		// home page.
		assertFalse(Support.logged("home page SUCCESS"));
		Support.clickBar(activity);
		Support.waitFor(() -> Support.logged("home page SUCCESS"));
		// Once signed up, mailingList reports SUCCESS before returning, with no prompt.
		app.mailingList(activity, results::add);
		assertEquals(List.of(ABResult.SUCCESS), results);
	}

	@Test
	public void mailingListDeclinedOrAbsentReportsSuccess() throws Exception {
		AppsBuilderMain activity = Support.launch(MAILING);
		Support.waitFor(() -> activity.findViewById(R.id.cancel) != null);
		// Cancel declines the sign-up, yet the chain still reaches the home page, and the prompt
		// view is removed.
		activity.findViewById(R.id.cancel).performClick();
		Support.waitFor(() -> Support.logged("home page SUCCESS"));
		assertNull(activity.findViewById(R.id.email));
		// A declined list is not asked again. After the registered flag is reset, a JSON without
		// mailing_list also reports SUCCESS, and no prompt appears.
		app.mailingList(activity, results::add);
		app.setMailingListRegistered(false);
		AppsBuilderApplication.setJsonApp(app, new JSONObject(Support.CATEGORIES));
		app.mailingList(activity, results::add);
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS), results);
		assertNull(activity.findViewById(R.id.email));
		assertTrue(server.emails.isEmpty());
	}

	@Test
	public void promoPopupShowsTheServerMessageAndAlwaysEndsInSuccess() throws Exception {
		AppsBuilderMain activity = Support.started();
		// Promos are keyed by the app_id resource, and each value is the popup's HTML.
		server.promos.put(app.getString(R.string.app_id), "<b>Sale</b>");
		app.promoPopup(activity, results::add);
		Support.waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		assertEquals("<b>Sale</b>", shadowOf((WebView) activity.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
		// Nothing is reported until the user presses OK.
		assertTrue(results.isEmpty());
		activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		assertEquals(List.of(ABResult.SUCCESS), results);
		// With no promo, and then with the server stopped, promoPopup still reports SUCCESS once
		// its request returns.
		server.promos.clear();
		app.promoPopup(activity, results::add);
		Support.waitFor(() -> results.size() == 2);
		server.stop();
		app.promoPopup(activity, results::add);
		Support.waitFor(() -> results.size() == 3);
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS, ABResult.SUCCESS), results);
	}

	@Test
	public void pageLoginAsksTheServerUntilLogout() throws Exception {
		AppsBuilderMain activity = Support.started();
		// A page without an auth option succeeds before checkAuthApp returns.
		app.checkAuthApp(activity, null, new JSONObject(Support.CATEGORIES), results::add, false);
		assertEquals(List.of(ABResult.SUCCESS), results);
		server.users.put(app.getString(R.string.app_id), Map.of("ann", "secret"));
		JSONObject auth = new JSONObject("{\"pageoption\": {\"auth\": {}}}");
		// true marks the home page, so the login view shows no cancel.
		app.checkAuthApp(activity, null, auth, results::add, true);
		Support.waitFor(() -> activity.findViewById(R.id.password) != null);
		assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());
		enter(activity, R.id.email, "ann");
		enter(activity, R.id.password, "wrong");
		activity.findViewById(R.id.login).performClick();
		Support.waitFor(() -> "Wrong username or password.".equals(Support.bar(activity)));
		// A wrong password only shows the bar; no result is reported, and the view stays for a
		// retry.
		assertEquals(1, results.size());
		enter(activity, R.id.password, "secret");
		activity.findViewById(R.id.login).performClick();
		Support.waitFor(() -> results.size() == 2);
		assertEquals(ABResult.SUCCESS, results.get(1));
		assertNull(activity.findViewById(R.id.login));
		// Success sets both logout flags, the second from the isHome argument, and the server
		// records the login as app id, a slash and the device id.
		assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
		assertTrue(server.logins.contains("123/" + Support.DEVICE));

		// With the auth time stored, the same check succeeds without showing a view.
		app.checkAuthApp(activity, null, auth, results::add, false);
		Support.waitFor(() -> results.size() == 3);
		assertNull(activity.findViewById(R.id.login));
		app.logout(activity, null);
		// logout clears the button flag and the server drops the login; the next check prompts
		// again, and its cancel reports FAILED.
		Support.waitFor(() -> server.logins.isEmpty());
		assertFalse(app.getButtonLogoutEnabled(app));
		app.checkAuthApp(activity, null, auth, results::add, false);
		Support.waitFor(() -> activity.findViewById(R.id.cancel) != null);
		activity.findViewById(R.id.cancel).performClick();
		assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS, ABResult.SUCCESS, ABResult.FAILED), results);
	}

	@Test
	public void facebookLoginStoresTheProfileAndLogoutClearsTheFlag() throws Exception {
		AppsBuilderMain activity = Support.started();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the login shows the connection bar and reports nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fb", null, results::add);
		assertEquals("Check your internet connection", Support.bar(activity));
		assertTrue(results.isEmpty());
		assertFalse(app.getFacebookAuthenticate());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the network back, the login reports SUCCESS at once, but the profile holding the
		// server's token is stored later, so the test waits for it.
		app.facebookLoginClicked(activity, "fb", null, results::add);
		assertEquals(List.of(ABResult.SUCCESS), results);
		assertTrue(app.getFacebookAuthenticate());
		Support.waitFor(() -> app.enabledUserProfile(app));
		assertEquals(server.tokens.get(0), new JSONObject(app.getUserProfile(app)).getString("token"));
		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());
	}
}
