/*
 * Handles GCM broadcasts passed on by GcmBroadcastReceiver, turning a non-blank "msg" extra into
 * one status-bar notification. The message is first parsed as JSON with title, message and an
 * optional url; if parsing fails, the raw text is shown under the app name. Tapping the
 * notification opens the url with ACTION_VIEW when one is present, and PrincipalActivity
 * otherwise. Each notification uses NOTIFICATION_ID, so a new one replaces the one before it.
 * Nothing is posted while NotificationSwitcher reports notifications disabled.
 */
package org.calrobex.android.GCM;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.NotificationCompat;

import ares.musica.android.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.calrobex.android.PrincipalActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String msgExtra = extras.getString("msg");
				// Whitespace-only or absent messages are dropped without a notification, but the
				// wakeful intent is still completed below.
				if (msgExtra != null && msgExtra.trim().length() != 0) {
					sendNotification(msgExtra.trim());
				}
			}
		}		
		// Hands the intent back so the receiver that started this service wakefully can release
		// its wake lock.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void sendNotification(String msg) {
		if (!NotificationSwitcher.hasUserNotificationsDisabled(this)) {
			String title = null;
			String message = null;
			String data = null;
			String url = null;

			boolean wasNotificationBuilt = false;
			boolean wasJsonParsed = false;

			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			try {
				JSONObject json_data = new JSONObject(msg);					
				// getString throws JSONException when a key is missing. If "title" parses but
				// "message" is absent, wasJsonParsed stays false and the raw msg becomes the body,
				// under the app name.
				title = json_data.getString("title");
				message = json_data.getString("message");

				if (json_data.has("url")) {
					url = json_data.getString("url");
				}

				wasJsonParsed = true;
			} catch (JSONException e) {
				// ignore	
			}

			if (!wasJsonParsed) {
				data = msg;
			}

			// Intent to launch when the notification is clicked
			Intent notif_launch_action; 

			// Set the intent action
			if (url == null || url.isEmpty()) {
				notif_launch_action = new Intent(this, PrincipalActivity.class);
			}
			else {
				// The application id extra is set to this package's name on the browser intent.
				notif_launch_action = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				notif_launch_action.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			}

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notif_launch_action, 0);

			// Prepare the notification
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setSmallIcon(R.drawable.notif_play);

			// Vibration pattern
			long[] ls = {0, 200, 50, 200};
			mBuilder.setVibrate(ls);

			// The literal text "null" counts as absent here. Such a payload falls through to the
			// raw-text branch, which holds the whole JSON string.
			if (title != null && 
					!title.trim().equals("null") && 
					message != null && 
					!message.trim().equals("null")) {

				mBuilder.setContentTitle(title);
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
				mBuilder.setContentText(message);

				wasNotificationBuilt = true;
			}
			else if (data != null && 
					data.trim() != "" && 
					!data.trim().equals("null")) {

				mBuilder.setContentTitle(getString(R.string.app_name));
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(data));
				mBuilder.setContentText(data);

				wasNotificationBuilt = true;
			}			

			// When neither branch produced content, no notification is posted.
			if (wasNotificationBuilt) {
				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}
		}
	}
}
