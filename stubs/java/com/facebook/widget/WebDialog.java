// Stand-in for the Facebook Android SDK 3.x WebDialog (a sign-in service): the feed dialog shows the post, then posts it through an open session and hands the post id to its listener.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	private static int posts;

	private final Session session;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.listener = listener;
		setTitle(parameters.getString("name"));
		TextView post = new TextView(context);
		post.setText(parameters.getString("description") + "\n" + parameters.getString("link"));
		setContentView(post);
	}

	/**
	 * After showing, the dialog closes on the main thread and calls its listener: with a "post_id"
	 * when the session is open, with an error otherwise.
	 */
	@Override
	public void show() {
		super.show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				dismiss();
				if (session != null && session.isOpened()) {
					Bundle values = new Bundle();
					values.putString("post_id", "post_" + (++posts));
					listener.onComplete(values, null);
				} else {
					listener.onComplete(new Bundle(), new FacebookException("The session is not open."));
				}
			}
		});
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}
}
