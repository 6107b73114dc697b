/*
 * Downloads songs in the background to a fixed folder, with one notification per download that
 * shows progress and then the result, and adds finished files to the media store. Each start
 * intent that carries a name and URL creates a DownloadHandler task, unless that URL is already in
 * allDownloads. That map is keyed by URL and shared by onStart, the cancel receiver and every
 * task. The receiver cancels the task and notification whose URL matches the broadcast's URL
 * extra. Tasks remove their own entry when they finish or are cancelled, and the service stops
 * itself once the map is empty.
 */
package org.calrobex.android;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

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
import java.util.Random;

import org.calrobex.android.Extras.ActionResult;
import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.Pinger;
import org.calrobex.android.Extras.Song;
import org.calrobex.android.Extras.WebUtils;

public class DownloaderService extends Service
{
	/**
	 * Action set on the intent that the progress notification broadcasts when tapped, with NAME
	 * and URL as its extras.
	 */
	public static final String BROADCAST = "org.calrobex.android.DOWNLOAD_ACTIONS";
	public static final String NAME = "SongName";
	public static final String URL = "SongUrl";
	
	/**
	 * An entry is added in DownloadHandler's constructor and removed in onPostExecute, onCancelled
	 * or the cancel receiver, so a URL appears here only while its download is running.
	 */
	public HashMap<String, DownloaderHandler> allDownloads = new HashMap<String, DownloaderService.DownloaderHandler>();
	
	/**
	 * Pairs a running task with its notification ID so the cancel receiver can stop the task and
	 * clear its notification together.
	 */
	private class DownloaderHandler
	{
		public int notificationID;
		public DownloaderService.DownloadHandler handler;
		
		public DownloaderHandler(int notificationID, DownloaderService.DownloadHandler handler)
		{
			this.notificationID = notificationID;
			this.handler = handler;
		}
	}
	
	/**
	 * Kept in a field so onStart can unregister it before replacing it, and onDestroy can
	 * unregister it.
	 */
	private BroadcastReceiver receiver;
	
	/*
	 * This service continues running although the activity that called it closes
	 * */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startid)
	{
		// Every start builds a new receiver, so the previous one is unregistered first and only
		// one stays registered.
		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Bundle extras = intent.getExtras();
				// An unknown or already finished URL gives null, and the broadcast is then
				// ignored.
				DownloaderHandler handlerToCancel = allDownloads.get(extras.getString(URL));
				if (handlerToCancel != null)
				{
					// cancel(true) makes isCancelled() true for the read loop in doInBackground,
					// and AsyncTask then runs onCancelled instead of onPostExecute.
					handlerToCancel.handler.cancel(true);
					nm.cancel(handlerToCancel.notificationID);
					allDownloads.remove(extras.getString(URL));
				}
			}
		};
		registerReceiver(receiver, new IntentFilter(PrincipalActivity.BROADCAST_DOWNLOAD));
		
		/*
		 * If Intent is null, we don't have enough params to attempt to download a song, so we just stop the service.
		 * */
		if (intent != null)
		{
			Bundle data = intent.getExtras();
			Song song = new Song();
			song.name = data.getString(NAME);
			song.url = data.getString(URL);
			// The constructor puts the URL into allDownloads before execute, so a second request
			// for the same URL is skipped, even one that arrives right away.
			if (!this.allDownloads.containsKey(song.url))
			{
				// No parameters are passed; the task takes the URL and the name from its own
				// fields.
				new DownloadHandler(this, song).execute();
			}
		}
		else
			this.stopSelf();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Undoes the registration made in the latest onStart.
		unregisterReceiver(receiver);
	}
	
	/**
	 * Runs one download. onPreExecute shows an indeterminate notification, doInBackground streams
	 * the body to a file and publishes whole-percent progress, onProgressUpdate redraws the bar,
	 * and onPostExecute or onCancelled finishes the notification and the map entry.
	 */
	@SuppressLint("UseSparseArrays")
	private class DownloadHandler extends AsyncTask<String, Integer, ActionResult>
	{
		private Song song;
		
		/* Notifications stuff */
		NotificationCompat.Builder nb;
		NotificationManager nm;
		/**
		 * Set by a field initializer, so it exists before the constructor body stores it in
		 * allDownloads. It also serves as the request code of the broadcast PendingIntent.
		 */
		private int NOTIFICATION_ID = getRandomId(); // It's the same ID that the one used in notifications
		private Context context;
		/**
		 * Written on the background thread from Content-Length and read on the UI thread by
		 * onProgressUpdate; it stays 0 until the connection is made.
		 */
		int fileSize = 0;
		/* End notifications stuff */
		
		/* Broadcast Receiver to attach to the notification */
		Intent openDownloadActions = null;
		/* End broadcast receivers stuff */
		
		/* File information */
		private String urlToDownload, fileName, fileNameNoExtension;
		/* End file info */
		
		@SuppressWarnings("unused")
		private DownloadHandler()
		{}
		
		public DownloadHandler(Context context, Song song)
		{
			this.song = song;
			allDownloads.put(song.url, new DownloaderHandler(NOTIFICATION_ID, this));
			this.context = context;
			urlToDownload = song.url;
			String fileNameIntent = song.name;
			String[] urlData = urlToDownload.split(".");
			String fileExt = ".mp3";
			if (urlData.length != 0 && urlData[urlData.length - 1] != null)
			{
				fileExt = "." + urlData[urlData.length - 1];
			}
			// Trimmed name plus extension, with every character other than letters, digits,
			// hyphen, space, underscore and dot removed; "Song: Live!" gives "Song: Live!.mp3",
			// which becomes "Song Live.mp3".
			fileName = fileNameIntent.trim()+fileExt;
			fileName = fileName.replaceAll("[^a-zA-Z0-9- _\\.]", "");
			// The notification title and media-store title use this unfiltered trimmed name.
			fileNameNoExtension = fileNameIntent.trim();
		}
		
		@Override
		protected void onPreExecute()
		{
			Intent i = new Intent(getApplicationContext(), PrincipalActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Until the first progress update, tapping the notification brings PrincipalActivity
			// to the front.
			PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, i, Intent.FLAG_ACTIVITY_NEW_TASK);
			
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nb = new NotificationCompat.Builder(context);
			nb.setContentTitle(fileNameNoExtension)
			.setContentText(getString(R.string.downloader_pleasewait))
			.setOngoing(true)
			.setSmallIcon(R.drawable.notif_download)
			.setProgress(0, 0, true)
			.setContentIntent(pending);
			// An indeterminate bar is shown until the first percentage arrives.
			nm.notify(NOTIFICATION_ID, nb.build());
		}
		
		@Override
		protected ActionResult doInBackground(String... params)
		{
			File downloadFolder = new File(Config.APP_DOWNLOADED_FILES);
			File outputFile = new File(downloadFolder, fileName);
			
			try
			{
				// Only spaces are encoded, as %20; every other character is passed to URL
				// unchanged.
				URL browser = new URL(urlToDownload.replace(" ", "%20"));
				HttpURLConnection conn = (HttpURLConnection) browser.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent", WebUtils.getRandomUserAgent());
				conn.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		    	conn.setRequestProperty("Accept-Language", "es-ES,es;q=0.8");
		    	conn.connect();
		    	// Content-Length from the response; getContentLength returns -1 when the header is
		    	// missing.
		    	fileSize = conn.getContentLength();
		    	if (!downloadFolder.exists())
		    	{
		    		if (!downloadFolder.mkdirs())
		    		{
		    			// A folder that cannot be created leads to the
		    			// UnsupportedOperationException branch, which reports the SD-card message.
		    			throw new UnsupportedOperationException();
		    		}
		    	}
		    	FileOutputStream fos = new FileOutputStream(outputFile);
		    	InputStream input = new BufferedInputStream(conn.getInputStream(), 8192);
		    	byte[] data = new byte[1024];
		    	int count;
		    	long total = 0;
		    	int previousProgress = 0;
		    	
		    	// Stops at end of stream or as soon as a cancel is seen, leaving a partial file
		    	// behind.
		    	while ((count = input.read(data)) != -1 && isCancelled() == false)
		    	{
		    		total += count;
		    		// Progress is published only when the whole percent rises. With fileSize
		    		// 5,000,000 and 1024-byte reads, the 49th read brings total to 50,176, and
		    		// 5,017,600 / 5,000,000 = 1 > 0, so 1 is published.
		    		if ((int) ((total * 100) / fileSize) > previousProgress)
		    		{
		    			previousProgress = (int) ((total * 100) / fileSize);
		    			publishProgress((int) ((total * 100) / fileSize));
		    		}
		    		fos.write(data, 0, count);
		    	}

		    	fos.close();
		    	input.close();
		    	// A cancelled download leaves no file; its result is not shown, because AsyncTask
		    	// calls onCancelled instead of onPostExecute.
		    	if (isCancelled())
		    		outputFile.delete();
		    	ActionResult result = new ActionResult();
		    	// onPostExecute reads this path back to build the play intent.
		    	result.data = outputFile.getPath();
		    	return result;
			}
			catch (MalformedURLException e)
			{
				// Each failure deletes any partial file and returns a failed result whose message
				// becomes the notification text. The subclasses have to be caught before
				// IOException, since MalformedURLException and FileNotFoundException both extend
				// it.
				e.printStackTrace();
				outputFile.delete();
				return new ActionResult(false, context.getString(R.string.exception_cantloadurl));
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				outputFile.delete();
				return new ActionResult(false, context.getString(R.string.exception_cantloadurl));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				outputFile.delete();
				return new ActionResult(false, context.getString(R.string.exception_cantconnect));
			}
			catch (UnsupportedOperationException e)
			{
				// Only the unchecked exception thrown when mkdirs fails ends up here.
				e.printStackTrace();
				outputFile.delete();
				return new ActionResult(false, context.getString(R.string.exception_sdnotconnected));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				outputFile.delete();
				return new ActionResult(false, context.getString(R.string.exception_cantplaythis));
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// With fileSize 0 no percentage can be trusted, so the bar stays indeterminate.
			if (fileSize != 0)
			{
				// From the first real progress update on, tapping the notification sends the
				// BROADCAST intent with the song's name and URL instead of opening the activity.
				// The unique request code stops these PendingIntents from overwriting one another.
				if (openDownloadActions == null)
				{
					openDownloadActions = new Intent();
					openDownloadActions.setAction(BROADCAST);
					openDownloadActions.putExtra(NAME, song.name);
					openDownloadActions.putExtra(URL, song.url);
					
					PendingIntent pendingIntentToAttach = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_ID, openDownloadActions, PendingIntent.FLAG_UPDATE_CURRENT);
					nb.setContentIntent(pendingIntentToAttach);
				}
				// "$1" in the string resource is replaced by the percentage, for example 42.
				nb.setContentText(context.getString(R.string.downloader_downloading).replace("$1", progress[0].toString()));
				nb.setProgress(100, progress[0], false);
			}
			else
				nb.setProgress(0, 0, true);
			
			nm.notify(NOTIFICATION_ID, nb.build());
		}
		
		@Override
		protected void onPostExecute(ActionResult result)
		{
			if (result.OK)
			{
				nb.setContentTitle(fileNameNoExtension);
				nb.setContentText(context.getString(R.string.downloader_successdownload));

				Log.d(Config.TAG, "File: "+result.data.toString());
				Uri playUri = Uri.parse("file://"+result.data.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(playUri, "audio/mpeg3");
				PendingIntent resultClick = PendingIntent.getActivity(getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
				
				nb.setContentIntent(resultClick);
				nb.setOngoing(false);
								
				// Reports the finished download through Pinger with its title and source URL.
				Pinger.PingService(fileNameNoExtension, urlToDownload);
				
				File downloadFolder = new File(Config.APP_DOWNLOADED_FILES);
				try
				{
					File outputFile = new File(downloadFolder, fileName);
					ContentValues values = new ContentValues();
					values.put(MediaStore.Audio.Media.DATA, outputFile.getAbsolutePath());
					values.put(MediaStore.Audio.Media.TITLE, fileNameNoExtension);
					values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
					values.put(MediaStore.Audio.Media.ALBUM, "Descargas de Ares Online");
					values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
					values.put(MediaStore.Audio.Media.IS_MUSIC, true);
					
					// Registers the file in the media store. If insert fails, or returns null so
					// the log line throws, the catch broadcasts ACTION_MEDIA_MOUNTED for the
					// folder so it gets rescanned.
					Uri u = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(outputFile.getAbsolutePath()), values);
					Log.d(Config.TAG, "(DownloaderService) Uri: "+u.toString());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(downloadFolder)));
				}
			}
			else
			{
				nb.setContentTitle(context.getString(R.string.downloader_failed).replace("$1", fileNameNoExtension));
				nb.setContentText(result.message);
				nb.setOngoing(false);
			}
			// The maximum of 0 with a non-indeterminate bar removes the progress bar from the
			// final notification.
			nb.setProgress(0, 0,  false);
			
			nm.notify(NOTIFICATION_ID, nb.build());
			// The entry is removed before the empty check, so the service stops only after its
			// last running download ends.
			allDownloads.remove(song.url);
			if (allDownloads.isEmpty())
				stopSelf();
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// A cancelled download's notification is removed, not updated.
			nm.cancel(NOTIFICATION_ID);
			allDownloads.remove(song.url);
			if (allDownloads.isEmpty())
				stopSelf();
		}
		
		protected int getRandomId()
		{
			Random rand = new Random();
			return rand.nextInt();
		}
	}
}
