/*
 * Shows a portrait splash screen while a background task fetches a JSON version description,
 * compares its version number with the installed versionCode, and pads the wait so the splash
 * lasts at least two seconds. If the server reports a newer version, a second task downloads the
 * APK named in that JSON under a partial wake lock, shows percentage progress and verifies the
 * file against the served MD5. A good file goes to the package installer, or to a dialog pointing
 * at security settings when installs from unknown sources are off; otherwise the app opens
 * PrincipalActivity. UPDATE_URL, MD5_CHECKSUM and context are set by the checker and read by the
 * updater, so the checker must finish first.
 */
package org.calrobex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import ares.musica.android.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.calrobex.android.Extras.ActionResult;
import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.LoadingIcon;
import org.calrobex.android.Extras.UpdaterUtils;
import org.calrobex.android.Extras.WebUtils;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	/**
	 * Display the loading for 2 seconds while checking for updates
	 */
	private final int SPLASH_DISPLAY_LENGTH = 2000;

	/**
	 * Name of the downloaded APK, plus the download URL and checksum
	 * retrieved from the version check
	 */
	private String FILENAME = "CalroBexAndroid.apk";
	/**
	 * Filled by VersionChecker from the "apk" and "md5" keys; if the check fails they stay empty,
	 * and no update starts because hasUpdates stays 0.
	 */
	private String UPDATE_URL = "";
	private String MD5_CHECKSUM = "";

	private String FOLDER_DOWNLOAD_LOCATION = Config.APP_DOWNLOADED_FILES;

	/**
	 * Information about the downloaded file
	 */
	File downloadedFile;

	ProgressDialog updateDownloader;
	AlertDialog updateDialog;
	/**
	 * Set to the application context only in VersionChecker.onPostExecute, just before
	 * UpdaterHandler is built; UpdaterHandler's field initializer reads it, so building the
	 * updater earlier would dereference null.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_splash);

		// Show loading icon
		LoadingIcon.Show(this, findViewById(R.id.splashLoadingIcon));

		// present the updater...
		VersionChecker checker = new VersionChecker();
		// Runs the check off the main thread; its onPostExecute chooses between updating and
		// opening the main screen.
		checker.execute();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from ever opening on the splash.
		return false;
	}

	/**
	 * Class to control the APK updater thread
	 */

	private class UpdaterHandler extends AsyncTask<String, Integer, ActionResult> {
		/**
		 * Evaluated when the task instance is constructed, which is why context must already be
		 * set.
		 */
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		/**
		 * Filled from the response's content length and used as the denominator when bytes are
		 * turned into percent.
		 */
		private int fileSize = 0;
		PowerManager.WakeLock wl;

		@Override
		protected void onPreExecute() {
			// Set up and output the progress dialog...
			updateDownloader = new ProgressDialog(SplashActivity.this);

			updateDownloader.setMessage(context.getString(R.string.updater_title));
			// Starts indeterminate and is not shown here; the background step shows it only when a
			// download is needed, and onProgressUpdate switches it to a 0–100 bar.
			updateDownloader.setIndeterminate(true);
			updateDownloader.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			updateDownloader.setCancelable(false);

			// Prevent from going to sleep during the download
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			// A partial wake lock keeps the CPU running while the screen may turn off; it is
			// released in onPostExecute.
			wl.acquire();
		}

		@Override
		protected ActionResult doInBackground(String... page_url) {
			ActionResult result = null;

			// First of all, search to see if we have already downloaded the
			// latest version available (checksum verification mission). If
			// that's the case, simply skip downloading the file...
			downloadedFile = new File(FOLDER_DOWNLOAD_LOCATION + "/" + FILENAME);
			// A file of the same name that matches the server checksum is reused without any
			// network access, and downloadedFile keeps pointing at it for installation.
			if (downloadedFile.exists() && UpdaterUtils.checkMD5(MD5_CHECKSUM, downloadedFile)) {
				return new ActionResult(true, "");
			} else {
				// Rise any progress dialog...
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (updateDownloader == null) {
							updateDownloader.show();
						} else if (!updateDownloader.isShowing()) {
							if (updateDialog == null) {
								updateDownloader.show();
							}
						}
					}
				});

				// Hold wake lock again, unless it is still held
				if (wl == null || !wl.isHeld()) {
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
					wl.acquire();
				}

				// Target folder and file for the download...
				File downloadFolder = new File(FOLDER_DOWNLOAD_LOCATION);
				File outputFile = new File(downloadFolder, FILENAME);

				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(UPDATE_URL).openConnection();
					connection.setRequestMethod("GET");
					connection.connect();

					fileSize = connection.getContentLength();

					// Try to create download folder on the SD card, if needed...
					if (!downloadFolder.exists()) {
						if (!downloadFolder.mkdirs()) {
							// Thrown on purpose so the matching handler below reports that storage
							// is unavailable.
							throw new UnsupportedOperationException();
						}
					}

					FileOutputStream outputStream = new FileOutputStream(outputFile);
					InputStream inputStream = new BufferedInputStream(connection.getInputStream(), 8192);

					byte[] buffer = new byte[1024];
					long total = 0;
					int previousProgress = 0;
					// Stops at end of stream or once the task is cancelled, copying up to 1024
					// bytes per read from the 8 KB buffered stream.
					for (int count; (count = inputStream.read(buffer)) != -1 && !(isCancelled());) {
						total += count;

						// Publishes only when the integer percent rises: with fileSize 200000, a
						// total of 2048 gives 204800 / 200000 = 1, so 1 is published once and
						// later chunks within that percent are skipped. total is a long so total *
						// 100 does not overflow on large files.
						if ((int) (total * 100 / fileSize) > previousProgress) {
							previousProgress = (int) (total * 100 / fileSize);
							publishProgress((int) (total * 100 / fileSize));
						}

						outputStream.write(buffer, 0, count);
					}
					outputStream.close();
					inputStream.close();
					// Checked after both streams are closed; on a mismatch the file is deleted so
					// the next run downloads it again instead of reusing it.
					if (!UpdaterUtils.checkMD5(MD5_CHECKSUM, outputFile)) {
						outputFile.delete();
						result = new ActionResult(false, context.getString(R.string.updater_exception_cantdownload));
					} else {
						result = new ActionResult();
						// On success the path travels back in data; installation itself uses
						// downloadedFile, which names the same file.
						result.data = outputFile.getPath();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					outputFile.delete();
					result = new ActionResult(false, context.getString(R.string.exception_cantloadurl));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					outputFile.delete();
					result = new ActionResult(false, context.getString(R.string.exception_cantloadurl));
				} catch (IOException e) {
					e.printStackTrace();
					outputFile.delete();
					result = new ActionResult(false, context.getString(R.string.exception_cantconnect));
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
					outputFile.delete();
					result = new ActionResult(false, context.getString(R.string.exception_sdnotconnected));
				} catch (Exception e) {
					e.printStackTrace();
					outputFile.delete();
					result = new ActionResult(false, context.getString(R.string.updater_exception_cantdownload));
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// The first update switches the bar from indeterminate to a determinate 0–100 scale.
			updateDownloader.setIndeterminate(false);
			updateDownloader.setMax(100);
			updateDownloader.setProgress(progress[0]);
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(ActionResult result) {
			// Wake lock released
			if (wl != null) {
				wl.release();
			}

			// Complete updating dialog...
			updateDownloader.dismiss();

			// Success either installs at once or asks the user to allow unknown sources; failure
			// only shows a toast and starts no other screen.
			if (result.OK) {
				Log.d(Config.TAG, "(Updater) Everything OK with download...");
				if (areNonMarketAppsEnabled()) {
					Log.d(Config.TAG, "(Updater) Non-market apps enabled, proceeding with installation");
					triggerAPKInstallation();
				} else {
					Log.d(Config.TAG, "(Updater) Non-market apps DISABLED! Request user to do something");
					showSecuritySettingsforNonMarketApps();
				}

			} else {
				Log.d(Config.TAG, "(Updater) Something went wrong with the update");
				Toast.makeText(SplashActivity.this, context.getString(R.string.updater_exception_unavailable), Toast.LENGTH_LONG).show();
			}

		}

		private void triggerAPKInstallation() {
			// Checks the setting again because the dialog's retry button also calls this method.
			if (downloadedFile.exists()) {
				if (areNonMarketAppsEnabled()) {
					// Allow to continue into APK installation...
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// A file URI with the APK MIME type hands the file to the system installer,
					// and the splash finishes.
					intent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
					startActivity(intent);
					finish();
				}
			}
		}

		private boolean areNonMarketAppsEnabled() {
			boolean isNonPlayAppAllowed = false;

			try {
				// A value of 1 means installs from unknown sources are allowed; any exception,
				// such as a missing setting, leaves the result false.
				final int isNonMarketApps = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
				if (isNonMarketApps == 1)
					isNonPlayAppAllowed = true;
				else
					isNonPlayAppAllowed = false;
			} catch (Exception e) {
			}
			return isNonPlayAppAllowed;
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		private void showSecuritySettingsforNonMarketApps() {
			// The dialog is built once; later calls only show it again if it is hidden.
			if (updateDialog == null) {
				updateDialog = new AlertDialog.Builder(SplashActivity.this)
						.setTitle(context.getString(R.string.nonmarket_dialog_title))
						.setMessage(context.getString(R.string.nonmarket_dialog_descr))
						.setPositiveButton(context.getString(R.string.nonmarket_dialog_positive), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Log.d(Config.TAG, "(Updater) Opening security settings of the device...");
								Intent intentSettings;
								// ICE_CREAM_SANDWICH and later open security settings; earlier
								// versions open application settings.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									intentSettings = new Intent(Settings.ACTION_SECURITY_SETTINGS);
								} else {
									intentSettings = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
								}
								Toast.makeText(SplashActivity.this, context.getString(R.string.nonmarket_dialog_toast), Toast.LENGTH_LONG).show();
								dialog.dismiss();
								startActivity(intentSettings);
								finish();
							}
						}).setNegativeButton(context.getString(R.string.nonmarket_dialog_negative), null).show();
			} else {
				if (!updateDialog.isShowing()) {
					updateDialog.show();
				}
			}
			// Cancelling the dialog, for example with back, closes the splash.
			updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			// getButton returns the button only after show(), which has already run in both
			// branches. Replacing the button's own listener stops the dialog from dismissing, so
			// the negative button acts as a retry: it installs if the setting is now on and
			// otherwise shows a toast while the dialog stays open.
			updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (areNonMarketAppsEnabled()) {
						Log.d(Config.TAG, "(Updater) Re-trying to install APK...");
						triggerAPKInstallation();
					} else {
						Toast.makeText(SplashActivity.this, context.getString(R.string.nonmarket_dialog_still_disabled), Toast.LENGTH_SHORT)
								.show();
					}
				}

			});
		}
	}

	/**
	 * Class to check for software version
	 */
	private class VersionChecker extends AsyncTask<Void, Void, Integer> {
		JSONObject updateDetails = null;

		@Override
		protected Integer doInBackground(Void... params) {
			Log.d(Config.TAG, "(VersionChecker) Checking for updates...");
			// Measures how long the check takes so the remaining splash time can be worked out.
			long elapsedTime = System.nanoTime();
			int hasUpdates = 0;
			try {
				HashMap<String, String> header = new HashMap<String, String>();
				// Sent as a request header to the version URL held in string resources.
				header.put("User-Agent", Config.APP_UA);

				String data = WebUtils.readUrl(getString(R.string.app_checkversion), header);
				updateDetails = new JSONObject(data);

				UPDATE_URL = updateDetails.getString("apk");
				MD5_CHECKSUM = updateDetails.getString("md5");

				// Compare the current app version agains the version retrieved
				// by the server
				int webVersion = updateDetails.getInt("version");
				int curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

				Log.d(Config.TAG, "(VersionChecker) Web Version: " + webVersion);
				Log.d(Config.TAG, "(VersionChecker) Current Version: " + curVersion);

				// Gives 1 only when the server version is strictly greater; any exception
				// (network, JSON parsing, a missing key) leaves 0, so the app simply continues.
				hasUpdates = (webVersion > curVersion) ? 1 : 0;
			} catch (Exception e) {
			}

			elapsedTime = TimeUnit.MILLISECONDS.convert((System.nanoTime() - elapsedTime), TimeUnit.NANOSECONDS);
			Log.d(Config.TAG, "(VersionChecker) Checking updates takes " + elapsedTime + " miliseconds.");

			long timeToStopTheThread = 0;
			// Pads the splash up to SPLASH_DISPLAY_LENGTH: a 700 ms check sleeps 1300 ms, while a
			// 2500 ms check sleeps 0.
			if (SPLASH_DISPLAY_LENGTH - elapsedTime > 0) {
				timeToStopTheThread = SPLASH_DISPLAY_LENGTH - elapsedTime;
			}

			Log.d(Config.TAG, "(VersionChecker) Showing splash screen for " + timeToStopTheThread + " miliseconds.");
			SystemClock.sleep(timeToStopTheThread);

			return hasUpdates;
		}

		@Override
		protected void onPostExecute(Integer hasUpdates) {
			if (hasUpdates == 1) {
				// A newer version is available, start the downloader
				context = getApplicationContext();
				new UpdaterHandler().execute();
			} else { // Everything is OK for starting the app
				Intent intent = new Intent(SplashActivity.this, PrincipalActivity.class);
				// The splash is finished right after starting the main screen, so back does not
				// return to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	}
}
