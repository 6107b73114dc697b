/*
 * Finds an installed app that can share plain text and belongs to one of a fixed set of Twitter
 * client packages, so the caller can send a tweet straight to it.
 */
package org.calrobex.android.Extras;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.List;

public class Twitter {
	private static final List<String> twitterClients = Arrays.asList(
		"com.twitter.android",
		"com.twidroid",
		"com.handmark.tweetcaster",
		"com.thedeck.android"
	);

	/**
	 * The first installed Twitter client that takes ACTION_SEND of text, or null when there is
	 * none.
	 */
	public static ComponentName getTwitterClientComponentName(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
		// The package manager's order decides which client wins when several are installed; the
		// order of the list plays no part.
		for (ResolveInfo info : activities) {
			if (twitterClients.contains(info.activityInfo.packageName)) {
				return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		return null;
	}
}
