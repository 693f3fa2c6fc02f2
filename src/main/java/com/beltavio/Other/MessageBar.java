/*
 * Keeps one message bar per activity. getInstance holds a single static instance and replaces it
 * when a different activity asks, so a new instance starts with no view. init must run before
 * show, because show works on the inflated bar. The bar then stays in the content view, hidden or
 * shown, and is reused.
 */
package com.beltavio.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltavio.R;

public class MessageBar {

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	/**
	 * Holds a reference to the last activity until another activity asks for the bar.
	 */
	private static MessageBar instance;
	private Activity activity;
	private View bar;

	public static MessageBar getInstance(Activity activity) {
		if (instance == null || instance.activity != activity) {
			instance = new MessageBar();
			instance.activity = activity;
		}
		return instance;
	}

	/**
	 * The bar is added once over the activity's content. It is brought to the front on each show,
	 * so it lies over a dialog view too, wherever it is called from.
	 */
	public void init(Activity activity, boolean fromAlertDialog) {
		if (bar == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			content.addView(bar);
		}
	}

	/**
	 * icon -1 shows none. The button hides the bar, then calls the listener when there is one.
	 */
	public void show(String message, String action, int icon, final OnMessageClickListener listener) {
		((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
		TextView button = (TextView) bar.findViewById(R.id.mbButton);
		button.setText(action);
		// Passing 0 as the left drawable clears any icon left from an earlier show.
		button.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.setVisibility(View.GONE);
				if (listener != null)
					listener.onMessageClick();
			}
		});
		bar.setVisibility(View.VISIBLE);
		bar.bringToFront();
	}
}
