/*
 * Checks Play Services availability and registers the device for GCM push, caching the
 * registration id in the private preferences file NotificationSwitcher also uses. initializeGCM
 * reads the cached id; getRegistrationId returns empty when none is stored or when the stored
 * versionCode differs from the installed one. An empty id triggers registerInBackground. That task
 * gets an id from GCM, posts it with the InstallationTracker device id to the backend URL in
 * R.string.app_gcm_register, and caches it only if the backend answers "ok". A failed upload
 * therefore stores nothing, and the next initializeGCM tries again. The static gcm and
 * registrationID fields are shared between the calling thread and the background task.
 */
package org.calrobex.android.GCM;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import ares.musica.android.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.WebUtils;

@SuppressLint("DefaultLocale")
public class PlayServicesHelper {
	private static final String senderID = "YOUR_GCM_SENDER_ID";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String APP_GCM_PREFERENCES = Config.NOTIFICATIONS_TAG;
	private static final String PROPERTY_APP_VERSION = "push_app_version";
	public static final String PROPERTY_REG_ID = "push_registration_id";
	private static GoogleCloudMessaging gcm;
	private static String registrationID;
	
	/**
	 * Returns false whenever Play Services is not ready. A recoverable problem shows Google's
	 * resolution dialog, whose result returns to the activity under request code 9000. Any other
	 * problem finishes the activity.
	 */
	public static boolean isPlayServicesEnabled(Activity context) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		boolean availabilityStatus = true;
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} 
			else {
				context.finish();
			}
			availabilityStatus = false;
		}
		
		return availabilityStatus;
	}
	
	public static void initializeGCM(Activity context) {
		gcm = GoogleCloudMessaging.getInstance(context);
		registrationID = getRegistrationId(context);
		
		if (registrationID.isEmpty()) {
			String deviceID = InstallationTracker.id(context);
			registerInBackground(context, deviceID);
		}
	}
	
	private static void registerInBackground(final Context context, final String deviceID) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {		
				String msg = "";
				try {
					// Recreates the client if the static field is unset when the task runs.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					
					// A network failure throws IOException here, skipping the backend call and
					// storage; only the log line records it.
					registrationID = gcm.register(senderID);

					// The id is cached only after the backend confirms it. If this returns false,
					// msg stays empty and an empty line is logged.
					if (sendRegistrationIdToBackend(context, deviceID, senderID, registrationID)) {
						msg = "(GCM) Device registered!";
						msg += "(GCM) " + deviceID + " - " + senderID;
						storeRegistrationId(context, registrationID);
					}
				} catch (IOException ex) {
					msg = "(GCM) Error: " + ex.getMessage();
				}

				Log.d(Config.TAG, msg);
				
				return null;
			}
		}.execute(null, null, null);
	}
	
	private static boolean sendRegistrationIdToBackend(Context context,
			String deviceID, 
			String senderID, 
			String registrationID) {
		
		boolean status = false;

		HashMap<String, String> headers = new HashMap<String, String>();
		// The backend request carries the app's own user agent from Config.APP_UA, not a random
		// one.
		headers.put("User-agent", Config.APP_UA);

		ArrayList<NameValuePair> payload = new ArrayList<NameValuePair>();
		payload.add(new BasicNameValuePair( "action", "register" ));
		payload.add(new BasicNameValuePair( "sender_id", senderID ));
		payload.add(new BasicNameValuePair( "device_id", deviceID ));
		payload.add(new BasicNameValuePair( "registration_id", registrationID ));

		String gcmBackend = context.getString(R.string.app_gcm_register);
		try {
			String response = WebUtils.postToUrl(gcmBackend, payload, headers);
			// Only a body that is exactly "ok" after trimming counts as success. Any other body,
			// or any exception from postToUrl, leaves status false.
			if (response.trim().equals("ok")) {
				Log.d(Config.TAG, "(GCM) Success registering GCM");
				Log.d(Config.TAG, "(GCM) Response: " + response);
				status = true;
			} else {
				Log.d(Config.TAG, "(GCM) Can't register with GCM!");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(Config.TAG, "(GCM) Can't register with GCM!");
		}
		
		return status;
	}
	
	private static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// Saving the versionCode next to the id lets getRegistrationId discard the id after an app
		// update.
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	private static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			return "";
		}
		// Check if app was updated; if so, the stored registration ID is discarded.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	
	private static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(APP_GCM_PREFERENCES, Context.MODE_PRIVATE);
	}
	
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package should not fail, so any failure is rethrown
			// unchecked instead of being returned as a version.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
