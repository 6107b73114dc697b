package org.calrobex.android.Extras;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ares.musica.android.R;

/**
 * Invites the user to like the fan page, the same way as AppRater asks for a rating.
 */
public class FacebookFanHelper {
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 8;

	public static void app_launched(final Context context) {
		AppRater.prompt(context, "facebookfan", LAUNCHES_UNTIL_PROMPT, DAYS_UNTIL_PROMPT,
				R.string.fanpage_title, R.string.fanpage_message, R.string.fanpage_like, new Runnable() {
			@Override
			public void run() {
				try {
					// the Facebook app itself, else the page in the web browser
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.app_fbintent))));
				} catch (ActivityNotFoundException e) {
					Utils.openWebsite(context, context.getString(R.string.app_fbfanpage));
				}
			}
		});
	}
}
