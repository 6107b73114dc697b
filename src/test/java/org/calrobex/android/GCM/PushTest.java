/*
 * Drives push handling end to end under Robolectric. A launch must register with the backend and
 * store the registration id. A received message must pass from the broadcast receiver to
 * GcmIntentService and end as a notification, unless notifications are switched off.
 */
package org.calrobex.android.GCM;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.calrobex.android.Extras.Config;
import org.calrobex.android.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void launchRegistersWithTheBackendAndKeepsTheId() throws Exception {
		TestSupport.startServer(1);
		TestSupport.launch();

		SharedPreferences prefs = app.getSharedPreferences(Config.NOTIFICATIONS_TAG, Context.MODE_PRIVATE);
		// Registration runs off the main thread, so the test polls until the id is stored before
		// it builds the expected record.
		TestSupport.waitFor(() -> !prefs.getString(PlayServicesHelper.PROPERTY_REG_ID, "").isEmpty());
		// The expected record joins the word register, the sender id, this installation's id and
		// the stored registration id with tabs.
		String registered = "register\tYOUR_GCM_SENDER_ID\t" + InstallationTracker.id(app) + "\t"
				+ prefs.getString(PlayServicesHelper.PROPERTY_REG_ID, "");
		TestSupport.waitForRecord("http://mobile.example/gcm/register.php", registered);
	}

	/** Delivers a push message as the device does, and lets the service that it starts handle it. */
	private void receive(String message) {
		// The broadcast is ordered because the receiver sets a result code, which belongs to
		// ordered broadcasts.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", message), null);
		// Idling the main looper runs the receiver, which starts the service wakefully.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the test builds the service from that
		// intent and calls handleIntent on this thread.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	@Test
	public void aMessageBecomesTheNotificationUnlessSwitchedOff() throws Exception {
		// A JSON body supplies the title, the text and the URL that the notification opens.
		receive("{\"title\":\"Nuevo\",\"message\":\"Hay canciones nuevas\",\"url\":\"http://mobile.example/\"}");
		Notification notification = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Nuevo", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hay canciones nuevas", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("http://mobile.example/", shadowOf(notification.contentIntent).getSavedIntent().getDataString());

		// Plain text has no fields, so the app's name becomes the title and the whole text becomes
		// the body.
		receive("Hola");
		notification = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals(app.getString(ares.musica.android.R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hola", notification.extras.getString(Notification.EXTRA_TEXT));

		// Clearing first means a count of zero proves the last message posted nothing.
		nm.cancelAll();
		NotificationSwitcher.disableNotifications(app);
		receive("Hola");
		assertEquals(0, shadowOf(nm).size());
	}
}
