/*
 * Streams one song at a time through a MediaPlayer and is controlled by broadcasts, not by
 * binding. onCreate registers a receiver for PrincipalActivity.BROADCAST_MUSIC, and the action
 * extra of each broadcast selects play-new-URL, pause/resume toggle or status resend. Player
 * callbacks turn loading, playing, paused and ended into a foreground notification and into a
 * BROADCAST intent that carries the status, name and URL. The last status sent is kept in
 * currentStatus so it can be sent again on request.
 */
package org.calrobex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import ares.musica.android.R;

import java.io.IOException;

import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.Pinger;

public class PlayService extends Service
{
	/**
	 * Action and extra keys of the outgoing status broadcast.
	 */
	public static final String BROADCAST = "org.calrobex.android.PLAY_SERVICE";
	public static final String NAME = "SongName";
	public static final String URL = "SongUrl";
	public static final String ACTION = "Action";
	
	/**
	 * A fixed ID, so startForeground and nm always refer to the same single notification.
	 */
	private static final int NOTIFICATION_ID = 1;
	
	private MediaPlayer mediaPlayer;
	/**
	 * Changes only when SendBroadcast actually sends, so it stays IS_ENDED until a song has been
	 * set.
	 */
	private int currentStatus = CURRENT_ACTION.IS_ENDED;
	private String songName = "", songUrl = "";
	private NotificationManager nm;
	private NotificationCompat.Builder nb;
	private BroadcastReceiver receiver;
	
	/**
	 * Status values sent in the ACTION extra of outgoing broadcasts.
	 */
	public static class CURRENT_ACTION
	{
		public static final int IS_PLAYING = 1;
		public static final int IS_PAUSED = 2;
		public static final int IS_ENDED = 4;
		public static final int IS_LOADING = 3;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * Left empty on purpose; all playback work comes from the registered receiver.
	 */
	@Override
	public void onStart(Intent intent, int startid)
	{
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    super.onStartCommand(intent, flags, startId);
	    // START_STICKY asks the system to recreate the service if it is killed.
	    return Service.START_STICKY;
	}
	
	@Override
	public void onCreate()
	{
		Log.d(Config.TAG, "PlayService@onStart");
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.d(Config.TAG, "Received PlayService broadcast...");
				executeBroadcastRequest(context, intent);
			}
		};
		// Registered once for the service's lifetime and unregistered in onDestroy.
		registerReceiver(receiver, new IntentFilter(PrincipalActivity.BROADCAST_MUSIC));
		
		// stopNotifyInForeground checks this for null before using it.
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onDestroy()
	{
		// The player is stopped before it is released, and both steps are skipped when no player
		// exists.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
	        mediaPlayer.stop();
		if (mediaPlayer != null)
			mediaPlayer.release();
	    nm.cancel(NOTIFICATION_ID);
	    unregisterReceiver(receiver);
	    stopNotifyInForeground();
	    super.onDestroy();
	}
	
	/*
	 * Requested actions: 1 = play a new song, 2 and 3 = pause/resume, 4 = resend the current status
	 * */
	private void executeBroadcastRequest(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		Log.d(Config.TAG, "Received ping request with action = "+extras.getInt(PrincipalActivity.ACTION));
		// Pause and resume both call the same toggle, so the result depends on the player's state
		// and not on which request came in; unknown values are ignored.
		switch (extras.getInt(PrincipalActivity.ACTION))
		{
			case PrincipalActivity.CURRENT_ACTION.REQUEST_PLAY:
			{
				try
				{
					// With no player yet, the NullPointerException is swallowed, so the first play
					// request passes through.
					mediaPlayer.release();
					mediaPlayer = null;
				}
				catch (Exception e) {}
				
				// playSong reads the name and URL from these fields, and SendBroadcast needs them
				// to be non-blank.
				songName = extras.getString(NAME).trim();
				songUrl = extras.getString(URL).trim();
				playSong();
				break;
			}
			case PrincipalActivity.CURRENT_ACTION.REQUEST_PAUSE:
			{
				pauseResumeSong();
				break;
			}
			case PrincipalActivity.CURRENT_ACTION.REQUEST_RESUME:
			{
				pauseResumeSong();
				break;
			}
			case PrincipalActivity.CURRENT_ACTION.REQUEST_STATUS:
			{
				SendBroadcast(currentStatus);
				break;
			}
			default:
				break;
		}
	}
	
	private void playSong()
	{
		try
		{
			// Drops the previous song's foreground notification before a new builder replaces it.
			stopNotifyInForeground();
			if (mediaPlayer != null)
			{
				mediaPlayer.reset();
				mediaPlayer = null;
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(songUrl);
			// prepareAsync returns at once. Callbacks arrive through the main looper, so the
			// listeners set later in this call are in place before onPrepared can run.
			mediaPlayer.prepareAsync();
			
			nb = new NotificationCompat.Builder(this);
			nb.setContentTitle(getString(R.string.player_loading).replace("$1", songName))
			.setContentText(getString(R.string.player_clicktoopenapp))
			.setOngoing(true)
			.setSmallIcon(R.drawable.notif_loading);
			
			startNotifyInForeground();
			// Tells listeners the song is loading before it has been prepared.
			SendBroadcast(CURRENT_ACTION.IS_LOADING);
			
			// Starts playback once the stream is prepared
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					nb.setContentTitle(getString(R.string.player_playing).replace("$1", songName))
					.setContentText(getString(R.string.player_clicktoopenapp))
					.setSmallIcon(R.drawable.notif_play);
					startNotifyInForeground();
					
					mp.start();
					SendBroadcast(CURRENT_ACTION.IS_PLAYING);
					Pinger.PingService(songName, songUrl);
				}
			});
			
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					stopNotifyInForeground();
					SendBroadcast(CURRENT_ACTION.IS_ENDED);
					Toast.makeText(PlayService.this, getString(R.string.exception_cantplaythis), Toast.LENGTH_SHORT).show();
					// Returning true marks the error as handled, so OnCompletionListener is not
					// called after it.
					return true;
				}
			});
			
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					stopNotifyInForeground();
					// Once released and set to null, later pause/resume requests do nothing until
					// the next play request.
					mediaPlayer.release();
					mediaPlayer = null;
					SendBroadcast(CURRENT_ACTION.IS_ENDED);
				}
			});
			
			mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
			{
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra)
				{
					Log.d(Config.TAG, "MediaPlayer INFO(what = "+what+")");
					// Buffering events move the notification and status between playing and
					// loading while the stream stalls and recovers.
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
					{
						nb.setContentTitle(getString(R.string.player_playing).replace("$1", songName))
						.setContentText(getString(R.string.player_clicktoopenapp))
						.setSmallIcon(R.drawable.notif_play);
						startNotifyInForeground();
						SendBroadcast(CURRENT_ACTION.IS_PLAYING);
					}
					
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
					{
						nb.setContentTitle(getString(R.string.player_loading).replace("$1", songName));
						nb.setContentText(getString(R.string.player_lostconnection));
						nb.setSmallIcon(R.drawable.notif_loading);
						startNotifyInForeground();
						SendBroadcast(CURRENT_ACTION.IS_LOADING);
					}
					
					return true;
				}
			});
		}
		catch (IllegalStateException e)
		{
			// setDataSource and prepareAsync throw these; every branch releases the player, shows
			// a toast and sends IS_ENDED.
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(getApplicationContext(), getString(R.string.exception_songlocked), Toast.LENGTH_SHORT).show();
			SendBroadcast(CURRENT_ACTION.IS_ENDED);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(getApplicationContext(), getString(R.string.exception_urlmalformed), Toast.LENGTH_SHORT).show();
			SendBroadcast(CURRENT_ACTION.IS_ENDED);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(getApplicationContext(), getString(R.string.exception_loaderror), Toast.LENGTH_SHORT).show();
			SendBroadcast(CURRENT_ACTION.IS_ENDED);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(getApplicationContext(), getString(R.string.exception_loaderror), Toast.LENGTH_SHORT).show();
			SendBroadcast(CURRENT_ACTION.IS_ENDED);
		}
	}
	
	private void pauseResumeSong()
	{
		// Does nothing when no player exists, for example after playback has completed.
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
				// Pausing removes the notification entirely; resuming rebuilds it from the saved
				// builder nb.
				stopNotifyInForeground();
				SendBroadcast(CURRENT_ACTION.IS_PAUSED);
			}
			else
			{
				mediaPlayer.start();
				startNotifyInForeground();
				SendBroadcast(CURRENT_ACTION.IS_PLAYING);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void startNotifyInForeground()
	{
		// nb is null until the first playSong, so no notification can be shown before then.
		if (nb != null)
		{
			Intent i = new Intent(getApplicationContext(), PrincipalActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			nb.setContentIntent(pending);
			Notification n = nb.build();
			// startForeground and notify both use NOTIFICATION_ID, so the shown notification is
			// updated in place.
			startForeground(NOTIFICATION_ID, n);
			nm.notify(NOTIFICATION_ID, n);
		}
	}
	
	private void stopNotifyInForeground()
	{
		if (nm != null)
			nm.cancel(NOTIFICATION_ID);
		// Passing true removes the notification as well as the foreground state.
		stopForeground(true);
	}
	
	private void SendBroadcast(int action)
	{
		// Both name and URL must be non-blank, otherwise nothing is sent and currentStatus stays
		// as it was; a status request before the first song therefore gets no reply.
		if (songName == null || songName.trim().length() == 0 || songUrl == null || songUrl.trim().length() == 0)
			return;
		Log.d(Config.TAG, "Sending broadcast with: "+songName+" -- "+songUrl);
		currentStatus = action;
		Intent i = new Intent();
        i.setAction(BROADCAST);
        i.putExtra(ACTION, action);
        i.putExtra(NAME, songName);
        i.putExtra(URL, songUrl);
        sendBroadcast(i);
	}
}
