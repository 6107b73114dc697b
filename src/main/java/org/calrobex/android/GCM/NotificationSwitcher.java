/*
 * Stores the user's notification opt-out as one boolean in the private preferences file that
 * PlayServicesHelper also uses. Disabling writes true. Enabling removes the key rather than
 * writing false, so hasUserNotificationsDisabled falls back to its false default and notifications
 * stay on unless the flag exists. commit writes synchronously before returning.
 */
package org.calrobex.android.GCM;

import android.content.Context;
import android.content.SharedPreferences;

import org.calrobex.android.Extras.Config;

public class NotificationSwitcher {
	private static final String APP_GCM_PREFERENCES = Config.NOTIFICATIONS_TAG;
	
	public static void enableNotifications(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(APP_GCM_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(Config.NOTIFICATIONS_CONFIG_BOOLEAN);
		editor.commit();
	}
	
	public static void disableNotifications(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(APP_GCM_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(Config.NOTIFICATIONS_CONFIG_BOOLEAN, true);
		editor.commit();
	}
	
	public static boolean hasUserNotificationsDisabled(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(APP_GCM_PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean(Config.NOTIFICATIONS_CONFIG_BOOLEAN, false); 
	}
}
