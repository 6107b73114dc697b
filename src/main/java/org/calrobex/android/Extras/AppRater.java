package org.calrobex.android.Extras;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import ares.musica.android.R;

/**
 * Asks the user to rate the app once it has been launched often enough over a few days.
 */
public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 2;
	private final static int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(final Context context) {
		prompt(context, "apprater", LAUNCHES_UNTIL_PROMPT, DAYS_UNTIL_PROMPT,
				R.string.apprater_title, R.string.apprater_message, R.string.apprater_rate, new Runnable() {
			@Override
			public void run() {
				Utils.openWebsite(context, "http://play.google.com/store/apps/details?id=" + Utils.getPackageName(context));
			}
		});
	}

	/**
	 * Counts this launch in the named preferences. From the given number of launches, once the
	 * given days have passed since the first, the dialog shows at each launch until the user takes
	 * the positive action or answers never; later only closes it.
	 */
	static void prompt(Context context, String preferencesName, int launches, int days,
			int title, int message, int positive, final Runnable positiveAction) {
		SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		editor.commit();

		if (launchCount >= launches && System.currentTimeMillis() >= firstLaunch + days * 24L * 60 * 60 * 1000) {
			new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean("dontshowagain", true).commit();
						positiveAction.run();
					}
				})
				.setNeutralButton(R.string.prompt_later, null)
				.setNegativeButton(R.string.prompt_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
		}
	}
}
