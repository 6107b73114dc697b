/*
 * Runs the app's main screen. A search typed in the top field goes to an AsyncUrlFetcher that
 * queries several providers for one page each and streams each provider's batch into the shared
 * results list as it arrives. EndlessScrollListener asks for the next page when the list nears its
 * end. Play, pause, resume and status requests go to PlayService as broadcasts, and PlayService's
 * status broadcasts come back to the receiver, which redraws the player bar through prepareMedia.
 * Downloads start DownloaderService, and a sliding side menu holds links, email, the downloads
 * folder and exit.
 */
package org.calrobex.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ares.musica.android.R;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

import java.util.ArrayList;
import java.util.Map;

import org.calrobex.android.Extras.AppRater;
import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.FacebookFanHelper;
import org.calrobex.android.Extras.ID3.ID3Callback;
import org.calrobex.android.Extras.ID3.ID3Information;
import org.calrobex.android.Extras.LoadingIcon;
import org.calrobex.android.Extras.ResultsAdapter;
import org.calrobex.android.Extras.ShowDownloadsHelper;
import org.calrobex.android.Extras.Song;
import org.calrobex.android.Extras.Twitter;
import org.calrobex.android.Extras.UninstallerHelper;
import org.calrobex.android.Extras.Utils;
import org.calrobex.android.GCM.NotificationSwitcher;
import org.calrobex.android.GCM.PlayServicesHelper;
import org.calrobex.android.Providers.Dilandau;
import org.calrobex.android.Providers.Exfm;
import org.calrobex.android.Providers.Goear;
import org.calrobex.android.Providers.MP3Juices;
import org.calrobex.android.Providers.MP3Skull;
import org.calrobex.android.Providers.SonicoMusica;
import org.calrobex.android.Providers.Xiami;
import org.calrobex.android.Share.Sharer;
import org.calrobex.android.Share.SharerInterface;

/**
 * The player-bar views are static, so every instance shares them, and the last onCreate to run
 * decides which views prepareMedia updates.
 */
public class PrincipalActivity extends SlidingActivity {


	/**
	 * Holds the most recently started fetcher. sendNewSearchRequest cancels and replaces it, the
	 * scroll listener checks its status, and onCancelled compares itself against it.
	 */
	private AsyncTask<Void, ArrayList<Song>, Void> searchTask;
	/**
	 * A fresh listener is made for each new search, so its row counters start again from zero.
	 */
	private EndlessScrollListener scrollListener;
	/**
	 * The page the next fetch asks every provider for. A new search sets it to 1, and each
	 * finished or still-current cancelled fetch adds one.
	 */
	int currentPageNumber = 1;
	/**
	 * The fetcher reads this from its background thread while it runs, so the value a running task
	 * uses can change mid-page if a new search is typed.
	 */
	private String currentSearchQuery = "";
	/**
	 * Wraps the same list object as results, so code that changes results must call
	 * notifyDataSetChanged for the list view to show it.
	 */
	private ResultsAdapter listAdapter;
	/**
	 * Registered in onCreate and unregistered in onDestroy. It must be the same object both times.
	 */
	BroadcastReceiver receiver;

	/**
	 * Only prepareMedia swaps this button's image, animation and click listener, to match the
	 * playback state PlayService reports.
	 */
	private static ImageView btnPlayPause;
	private static ImageView btnTweet;
	private static TextView txtSongName;
	/**
	 * Extra key that carries one of the CURRENT_ACTION codes in BROADCAST_MUSIC intents.
	 */
	public static final String ACTION = "ActivityAction";
	/**
	 * Action of the broadcasts that pingMusicService sends to reach the music service.
	 */
	public static final String BROADCAST_MUSIC = "org.calrobex.android.GET_MUSIC_STATUS";
	/**
	 * Action of the broadcast the cancel button in showDownloadActions sends. It carries the
	 * song's name and url.
	 */
	public static final String BROADCAST_DOWNLOAD = "org.calrobex.android.DOWNLOADS_ACTIONS";
	/**
	 * Request codes put under ACTION. The replies PlayService sends use its own CURRENT_ACTION
	 * codes.
	 */
	public static class CURRENT_ACTION {
		public static final int REQUEST_PLAY = 1;
		public static final int REQUEST_PAUSE = 2;
		public static final int REQUEST_RESUME = 3;
		public static final int REQUEST_STATUS = 4;
	}

	/**
	 * The list shown on screen. Pages are appended to it, and it is cleared only when a new query
	 * is submitted.
	 */
	private ArrayList<Song> results = new ArrayList<Song>();
	private ListView resultsList;
	private View layoutAppStart;


	/**
	 * The receiver is registered before PlayService is started and pinged, so the status reply can
	 * reach it. Broadcasts are delivered on the main thread only after onCreate returns, so the
	 * player-bar views assigned at the end are set by the time prepareMedia runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_principal);
		// The sliding menu library needs this behind-view layout before
		// setupAndConfigureSlidingMenu looks up its child views.
		setBehindContentView(R.layout.sliding_menu_main);  

		// removes the previous version of the app (if any).
		UninstallerHelper.FindAndUninstallApp(this);

		// initializes Google Cloud Messaging (GCM) if enabled
		if(PlayServicesHelper.isPlayServicesEnabled(this))
			PlayServicesHelper.initializeGCM(this);

		// sets up the sliding menu at the left side of the main screen
		setupAndConfigureSlidingMenu();

		// count app launches for the rating and fan page prompts
		AppRater.app_launched(this);
		FacebookFanHelper.app_launched(this);

		// Register a broadcast receiver for media playback status updates
		// and download control requests.
		receiver = new BroadcastReceiver() {
			// One receiver serves both actions. Each branch copies the extras it needs into plain
			// values before handing them to the UI methods.
			@Override
			public void onReceive(Context context, Intent intent) {
				// PlayService status replies carry a state code plus the song's name and url.
				// prepareMedia rejects blank names or urls.
				if(intent.getAction().equals(PlayService.BROADCAST)) {
					Bundle data = intent.getExtras();
					int action = data.getInt(PlayService.ACTION);
					String songName = data.getString("SongName");
					String songUrl = data.getString("SongUrl");
					prepareMedia(action, songName, songUrl);
				}
				// DownloaderService broadcasts a song whose download can be cancelled. Only its
				// name and url are rebuilt into a new Song.
				if(intent.getAction().equals(DownloaderService.BROADCAST)) {
					Bundle data = intent.getExtras();
					Song song = new Song();
					song.name = data.getString("SongName");
					song.url = data.getString("SongUrl");
					showDownloadActions(song);
				}
			}
		};
		// Both actions share one filter, so a single registerReceiver call covers both, and
		// onDestroy needs a single unregister.
		IntentFilter inf = new IntentFilter();
		inf.addAction(PlayService.BROADCAST);
		inf.addAction(DownloaderService.BROADCAST);
		registerReceiver(receiver, inf);

		// Start the service that will play songs
		Intent i = new Intent(this, PlayService.class);
		// Starting the service before the ping ensures the service is running, or being created,
		// when the status broadcast goes out.
		startService(i);

		// Request the status of the music service (on pause, playing, etc...)
		pingMusicService(PrincipalActivity.this, CURRENT_ACTION.REQUEST_STATUS);

		// The null checks find the list and start layout only the first time. Both are needed
		// before the adapter is bound and before any fetcher toggles their visibility.
		if(resultsList == null)
			resultsList = (ListView) findViewById(R.id.resultsList);

		if(layoutAppStart == null)
			layoutAppStart = findViewById(R.id.layoutAppStart);

		// Instantiate a new list adapter, and bind it to the list view
		listAdapter = new ResultsAdapter(results, this);
		// The adapter and the field results share one list, so later changes to results only need
		// notifyDataSetChanged.
		resultsList.setAdapter(listAdapter);

		// Bind context menu to list
		registerForContextMenu(resultsList);

		// Find the search field 
		EditText txtSearch = (EditText)findViewById(R.id.txtSearchInput);    
		// A submit is accepted for the search or done IME actions, or for an Enter key-down, and
		// only when the trimmed text is not empty. For example, "  queen  " becomes the query
		// "queen".
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// If the action was of type search, done, or the enter key was pressed
				// and the text length is higher than 0
				if ( (actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && 
						event.getAction() == KeyEvent.ACTION_DOWN &&
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						&&
						v.getText().toString().trim().length() != 0
				   )
				{ 
					currentSearchQuery = v.getText().toString().trim();

					// Two exact keywords switch push notifications on or off instead of searching.
					// They clear the field and return before the current results are touched.
					if(currentSearchQuery.equals("enablenotifications")) {
						NotificationSwitcher.enableNotifications(PrincipalActivity.this);
						Toast t = Toast.makeText(PrincipalActivity.this, getString(R.string.notifications_enabled), Toast.LENGTH_SHORT);
						t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
						t.show();
						v.setText(""); // erase text of txtSearch
						return true;
					}

					if(currentSearchQuery.equals("disablenotifications")) {
						NotificationSwitcher.disableNotifications(PrincipalActivity.this);
						Toast t = Toast.makeText(PrincipalActivity.this, getString(R.string.notifications_disabled), Toast.LENGTH_SHORT);
						t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
						t.show();
						v.setText(""); // erase text of txtSearch
						return true;
					}

					// clear the last results from the list view
					results.clear();
					// Clearing the list and going back to page 1 before the fetch starts keeps
					// rows from the old query out of the new one.
					currentPageNumber = 1;
					listAdapter.notifyDataSetChanged();

					// create a new endless scroll listener and bind it to the listview
					scrollListener = new EndlessScrollListener();
					// Replacing the listener resets its counters. Its loading flag starts true, so
					// it cannot ask for a page before the first batch of rows arrives.
					resultsList.setOnScrollListener(scrollListener);

					// close keyboard (if open)
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// The field is looked up again by id to get a window token for closing the
					// keyboard.
					imm.hideSoftInputFromWindow(findViewById(R.id.txtSearchInput).getWindowToken(), 0);

					// Send search request
					sendNewSearchRequest();

				}
				// Returns true even when the submit rules fail, so every editor action on this
				// field is consumed.
				return true;
			}
		});

		// Configure Action Bar Header, to show the sliding menu when pressed
		View v = findViewById(R.id.actionBarHeader);
		// Tapping the header opens the same sliding menu the menu key opens.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSlidingMenu().showMenu();
			}
		});
		// reference to play button
		btnPlayPause = (ImageView)findViewById(R.id.btnPlayPause);
		// reference to the tweet button
		btnTweet = (ImageView)findViewById(R.id.btnTweet);
		// reference to the online player current song name
		txtSongName = (TextView)findViewById(R.id.txtSongName);
	}
	/**
	 * Sets the menu's geometry first and then binds a click listener to each menu entry. Most
	 * entries log an analytics event before acting.
	 */
	private void setupAndConfigureSlidingMenu() {
		SlidingMenu menu = getSlidingMenu();   
		// The size is computed from the current screen. Its x field is used as the behind offset
		// and its y field as the shadow width. onConfigurationChanged repeats this when the screen
		// changes.
		Point sizes = Utils.calculateSizesForSlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowDrawable(R.drawable.sliding_menu_shadow);
		menu.setBehindOffset(sizes.x);
		menu.setShadowWidth(sizes.y);
		menu.setFadeDegree(0.35f);

		// These lookups go through the menu view because the entries live in the behind layout,
		// not in the main content view.
		View slideGoToSite		= menu.findViewById(R.id.slideGoToSite);
		View slideOpenFolder 	= menu.findViewById(R.id.slideOpenDownloadFolder);
		View slideSendUsEmail 	= menu.findViewById(R.id.slideSendUsEmail);
		View slideFacebook 		= menu.findViewById(R.id.slideFacebook);
		View slidePlayStore 	= menu.findViewById(R.id.slidePlayStore);
		View slideFAQ 			= menu.findViewById(R.id.slideFAQs);
		View slideExit 			= menu.findViewById(R.id.slideExit);

		slideGoToSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWebsite(getString(R.string.app_openurl));
			}
		});
		slideOpenFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAnalyticsEvent(PrincipalActivity.this, "Descargas", "Ver Carpeta", "");
				ShowDownloadsHelper.ShowDownloadsFolder(PrincipalActivity.this);
			}
		});
		slideSendUsEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareAndSendEmail();
			}
		});
		slideFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAnalyticsEvent(PrincipalActivity.this, "Facebook", "Abrir Fan Page", "");
				// Tries the Facebook app's link first. If no activity can handle it, the fan page
				// opens as a website.
				try
				{
					// tries to open facebook page in the facebook app itself
					String uri = getString(R.string.app_fbintent);
					Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					openWebsite(getString(R.string.app_fbfanpage)); // opens facebook page in website
				}
			}
		});
		slidePlayStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAnalyticsEvent(PrincipalActivity.this, "Play Store", "Abrir Play Store", "");
				final String appPackageName = Utils.getPackageName(PrincipalActivity.this);
				try {
					// The store page is opened as a plain web url built from this app's package
					// name. If no activity can show it, a toast is shown instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					anfe.printStackTrace();
					Toast.makeText(PrincipalActivity.this, getString(R.string.app_playstore_cantopen), Toast.LENGTH_SHORT).show();
				} 
			}
		});
		slideFAQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.openWebDialog(PrincipalActivity.this, getString(R.string.app_faqsurl));
			}
		});    
		slideExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});  
	}

	/**
	 * Start and stop are paired with EasyTracker so each visible period of the screen is reported.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Shared by the static request helpers, so it takes a Context rather than using the activity.
	 * It sends nothing when no tracker instance is returned.
	 */
	private static void sendAnalyticsEvent(Context ctx, String category, String action, String label) {
		EasyTracker easyTracker = EasyTracker.getInstance(ctx);
		if(easyTracker != null)
			easyTracker.send(MapBuilder.createEvent(category, action, label, null).build());
	}

	/**
	 * Restarts the service and asks for its status again, so the player bar shows playback that
	 * changed while the screen was away. On first launch this follows the same request made in
	 * onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(Config.TAG, "PrincipalActivity@onResume");
		// Start the service that will play songs
		Intent i = new Intent(this, PlayService.class);
		startService(i);

		// Request the status of the music service (on pause, playing, etc...)
		pingMusicService(PrincipalActivity.this, CURRENT_ACTION.REQUEST_STATUS);

		// Check the availability of Play Services again.
		PlayServicesHelper.isPlayServicesEnabled(this);		
	}


	/**
	 * Unregisters the receiver before the superclass tears the activity down. This pairs with the
	 * registration in onCreate.
	 */
	@Override
	public void onDestroy() {
		Log.d(Config.TAG, "PrincipalActivity@onDestroy");
		unregisterReceiver(receiver);
		super.onDestroy();
	}



	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no options menu; the sliding menu is used instead
		return false; 
	}

	/**
	 * Only the menu key is handled here. Every other key goes to the superclass unchanged.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the menu key opens the sliding menu
		boolean result;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			getSlidingMenu().showMenu();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * The header title comes from the adapter item at the pressed position. Views other than the
	 * results list get only the superclass's default menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// if context menu is from the resultsList, inflate the context menu
		if(v.getId() == R.id.resultsList){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			Song songData = (Song) resultsList.getAdapter().getItem(info.position);
			menu.setHeaderTitle(songData.name); 

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_longpress_result, menu);

		}
	}
	/**
	 * Each item reads the song from results at the pressed position. This matches the adapter
	 * because both use the same list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info is read before the switch. The default branch passes the item to the
		// superclass unchanged.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Song selected;
		boolean returnValue;
		switch(item.getItemId()) {
		case R.id.contextMenuListen:
			selected = results.get(info.position);
			sendPlayRequest(this, selected);
			returnValue = true;
			break;
		case R.id.contextMenuDownload:
			selected = results.get(info.position);
			sendDownloadRequest(this, selected);
			returnValue = true;
			break;
		case R.id.contextMenuInformation:
			selected = results.get(info.position);
			sendInfoRequest(selected);
			returnValue = true;
			break;
		case R.id.contextMenuRingtone:
			selected = results.get(info.position);
			sendRingtoneRequest(selected);
			returnValue = true;
			break;
		default:
			returnValue = super.onContextItemSelected(item);
		}
		return returnValue;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Refreshes the list and recomputes the sliding menu sizes, because the screen width can
	 * change with orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		listAdapter.notifyDataSetChanged(); // if returning from a configuration change
		SlidingMenu menu = getSlidingMenu();
		Point sizes = Utils.calculateSizesForSlidingMenu(this);
		menu.setBehindOffset(sizes.x);
		menu.setShadowWidth(sizes.y);
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Static so other screens can start downloads with any Context. The analytics event is sent
	 * before validation, so blank songs are counted too.
	 */
	public static void sendDownloadRequest(Context appContext, Song song) {
		sendAnalyticsEvent(appContext, "Música", "Descarga", song.toString());
		// A song with a blank name or url gets an error toast, and the service is not started.
		if(song.name.trim().length() == 0 || song.url.trim().length() == 0) {
			Toast.makeText(appContext, appContext.getString(R.string.exception_loaderror), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(
					appContext,
					appContext.getString(R.string.toast_downloading)
					.replace("$1", song.name), Toast.LENGTH_SHORT
					).show();
			// DownloaderService gets the url and name as extras, under the same keys used by the
			// broadcasts in this class.
			Intent i = new Intent(appContext, DownloaderService.class);
			i.putExtra("SongUrl", song.url);
			i.putExtra("SongName", song.name);
			appContext.startService(i);
			Log.d(Config.TAG, "Descargando canción: " + song);
		}
	}

	/**
	 * Instance shortcut that passes this activity as the Context.
	 */
	public void sendInfoRequest(Song song) {
		sendInfoRequest(this, song);
	}

	/**
	 * Shows a dialog with a loading icon, then fills the tag table when the asynchronous ID3
	 * lookup returns. On error it closes the dialog and shows a toast.
	 */
	public static void sendInfoRequest(final Context appContext, final Song song) {
		sendAnalyticsEvent(appContext, "Música", "Info", song.toString());
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.dialog_id3info_data, null);
		LoadingIcon.Show(appContext, v.findViewById(R.id.id3InfoLoadingIcon));
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(appContext.getString(R.string.id3_box_title));
		builder.setIcon(R.drawable.id3info_dialog_icon);
		builder.setView(v);
		// Listen and download are given null listeners here and wired after show(). Before show()
		// getButton returns null, and a listener set on the button view does not close the dialog,
		// so the user can use both buttons.
		builder.setPositiveButton(appContext.getString(R.string.txt_listen), null);
		builder.setNeutralButton(appContext.getString(R.string.txt_download), null);
		builder.setNegativeButton(appContext.getString(R.string.id3_box_close),	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setCancelable(true);
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPlayRequest(appContext, song);
			}
		});
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendDownloadRequest(appContext, song);
			}
		});	
		// The callback reuses the inflated view v and the dialog created above. This is why both
		// are final.
		ID3Information.getAsyncInfo(song, new ID3Callback() {
			@Override
			public void onFinished(Map<Integer, String> id3data) {
				LoadingIcon.Hide(appContext, v.findViewById(R.id.id3InfoLoadingIcon));
				v.findViewById(R.id.tableID3Data).setVisibility(View.VISIBLE);
				final String tagTitle = id3data.get(ID3Information.MetadataInformation.TITLE);
				final String tagArtist = id3data.get(ID3Information.MetadataInformation.ARTIST);
				final String tagAlbum = id3data.get(ID3Information.MetadataInformation.ALBUM);
				final String tagDuration = id3data.get(ID3Information.MetadataInformation.DURATION);
				final String tagBitrate = id3data.get(ID3Information.MetadataInformation.BITRATE);

				TextView id3Title = (TextView) v.findViewById(R.id.id3Title);
				TextView id3Artist = (TextView) v.findViewById(R.id.id3Artist);
				TextView id3Album = (TextView) v.findViewById(R.id.id3Album);
				TextView id3Duration = (TextView) v.findViewById(R.id.id3Duration);
				TextView id3Bitrate = (TextView) v.findViewById(R.id.id3Bitrate);		
				// The title falls back to the song's name. The other fields keep whatever the
				// layout shows when a tag is missing.
				if(tagTitle != null)
					id3Title.setText(tagTitle);
				else id3Title.setText(song.name); // default name to song name if none

				if(tagArtist != null)
					id3Artist.setText(tagArtist);
				if(tagAlbum != null)
					id3Album.setText(tagAlbum);
				// The duration tag gets a short minutes suffix. For example, "3.5" is shown as
				// "3.5" followed by a space and the suffix string.
				if(tagDuration != null)
					id3Duration.setText(tagDuration + " " + appContext.getString(R.string.id3_box_mins_short));
				if(tagBitrate != null)
					id3Bitrate.setText(tagBitrate);
			}

			@Override
			public void onError(Throwable error) {
				dialog.dismiss();
				error.printStackTrace();
				// Errors are split by type: a RuntimeException gets the "not supported" toast, and
				// any other Throwable gets the "no data fetched" toast.
				if(error instanceof RuntimeException)
					Toast.makeText(appContext, appContext.getString(R.string.id3_nosupport), Toast.LENGTH_SHORT).show();
				else Toast.makeText(appContext, appContext.getString(R.string.id3_nodata_fetched), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Instance shortcut that passes this activity as the Context.
	 */
	public void sendRingtoneRequest(Song song) {
		sendRingtoneRequest(this, song);
	}

	/**
	 * The ringtone url is built from the song's name only. When Utils returns null, a toast is
	 * shown and no page opens.
	 */
	public static void sendRingtoneRequest(final Context appContext, final Song song) {
		sendAnalyticsEvent(appContext, "Música", "Ringtone", song.toString());
		String ringtoneUrl = Utils.getRingtoneUrl(song.name);
		if(ringtoneUrl != null)
			openWebsite(appContext, ringtoneUrl);
		else Toast.makeText(appContext, appContext.getString(R.string.exception_noringtone), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends the play request, then requests the status 2000 ms later so the player bar can catch
	 * up with what the service is doing.
	 */
	public static void sendPlayRequest(final Context appContext, final Song song) {
		sendAnalyticsEvent(appContext, "Música", "Escuchar", song.toString());
		Toast.makeText(appContext, appContext.getString(R.string.toast_loadingsong).replace("$1", song.name), Toast.LENGTH_SHORT).show();
		pingMusicService(appContext, CURRENT_ACTION.REQUEST_PLAY, song.name, song.url);
		// A no-argument Handler binds to the calling thread's Looper, so this method must be
		// called from a thread that has one, such as the UI thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				// delayed. request the status of the service (if playing, what's the song name, etc.. so that the player over controllers are updated appropriately)
				pingMusicService(appContext, CURRENT_ACTION.REQUEST_STATUS);
			}
		}, 2000);
	}
	/**
	 * Sends only a pause code. The song name and url go as empty strings.
	 */
	public static void sendPauseRequest(final Context appContext) {
		pingMusicService(appContext, CURRENT_ACTION.REQUEST_PAUSE);
	}
	/**
	 * Status, pause and resume requests use this form, which sends empty strings for the name and
	 * url.
	 */
	private static void pingMusicService(Context context, int action) {
		pingMusicService(context, action, "", "");
	}
	/**
	 * Starts PlayService on every call, so a request broadcast is not sent while the service is
	 * stopped.
	 */
	private static void pingMusicService(Context context, int action, String songName, String songUrl) {
		Intent playIntent = new Intent(context, PlayService.class);
		context.startService(playIntent);

		Log.d(Config.TAG, "PrincipalActivity@pingMusicService@Action(" + action + ")");
		// The intent has no component. It is delivered to whatever receivers are registered for
		// BROADCAST_MUSIC and carries the action code and both song fields.
		Intent i = new Intent();
		i.setAction(BROADCAST_MUSIC);
		i.putExtra(ACTION, action);
		i.putExtra("SongName", songName);
		i.putExtra("SongUrl", songUrl);
		context.sendBroadcast(i);
	}
	/**
	 * Logs the tap, then leaves building the email intent to Utils.
	 */
	private void prepareAndSendEmail() {
		sendAnalyticsEvent(PrincipalActivity.this, "E-mail", "Enviar", "");
		Utils.sendEmailIntent(PrincipalActivity.this);
	}
	/**
	 * Instance shortcut that passes this activity as the Context.
	 */
	public void openWebsite(String address) {
		openWebsite(this, address);
	}
	/**
	 * Every site open from this class goes through here, so each one is logged with its address as
	 * the label.
	 */
	public static void openWebsite(Context appContext, String address) {
		sendAnalyticsEvent(appContext, "Sitio Web", "Abrir", address);
		Utils.openWebsite(appContext, address);
	}
	
	/**
	 * Called from the receiver when DownloaderService reports a song. The positive button
	 * broadcasts the song's identity back on BROADCAST_DOWNLOAD to cancel that download.
	 */
	private void showDownloadActions(final Song song) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.downloader_controller));
		builder.setMessage(getString(R.string.downloader_control_message).replace("$1", song.name));
		// The cancel broadcast names the download by both SongName and SongUrl, the same keys
		// DownloaderService sent.
		builder.setPositiveButton(getString(R.string.downloader_control_positive), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// cancel download
				Intent cancelDownload = new Intent();
				cancelDownload.setAction(BROADCAST_DOWNLOAD);
				cancelDownload.putExtra("SongName", song.name);
				cancelDownload.putExtra("SongUrl", song.url);
				sendBroadcast(cancelDownload);
				sendAnalyticsEvent(PrincipalActivity.this, "Música", "Cancelar Descarga", song.toString());
			}
		});
		builder.setNegativeButton(getString(R.string.downloader_control_negative), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Shows a loading dialog while Sharer builds a share url. When the callback runs, the dialog
	 * is closed and the text is handed to the installed Twitter client, if one is found.
	 */
	private void openTweetDialog(final Song song) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View loadingDialogContent = inflater.inflate(R.layout.dialog_loading_generic, null);
		((TextView)loadingDialogContent.findViewById(R.id.txtLoadingMessage)).setText(R.string.txt_generating_share_url);
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setView(loadingDialogContent);
		// show() returns the dialog itself, which the callback needs in order to dismiss it.
		final AlertDialog loader = d.show();
		Sharer.GenerateUrl(song, new SharerInterface() {

			@Override
			public void onShareDone(String url) {
				loader.dismiss();
				// A null or empty url stops the share and shows a toast. Only a usable url goes on
				// to the client lookup.
				if(url != null && !url.isEmpty()) {
					ComponentName targetComponent = Twitter.getTwitterClientComponentName(PrincipalActivity.this);
					// For example, a song named "Song A" with the url "u" gives "♬ Song A - u
					// #nowplaying".
					String tweetText = "♬ " + song.name + " - " + url + " #nowplaying";
					if(targetComponent != null) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setComponent(targetComponent);  
						// A client whose class name contains "com.twidroid" gets the
						// "application/twitter" type. Every other client gets plain text.
						intent.setType(targetComponent.getClassName().contains("com.twidroid") ? "application/twitter" : "text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, tweetText);						
						startActivity(intent);
					} else Toast.makeText(PrincipalActivity.this, getString(R.string.exception_twitter_not_found), Toast.LENGTH_LONG).show();
				} else Toast.makeText(PrincipalActivity.this, getString(R.string.exception_cant_get_share_url), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Redraws the player bar for one PlayService state. Each state resets the animations and
	 * rebinds both buttons' listeners, so a tap always sends the request that matches the last
	 * reported state.
	 */
	private void prepareMedia(int action, final String mediaName, final String mediaUrl) {
		// A blank name or url shows the load-error toast and changes nothing on the bar.
		if(mediaName.trim().length() == 0 || mediaUrl.trim().length() == 0) {
			Toast.makeText(this, getString(R.string.exception_loaderror), Toast.LENGTH_SHORT).show();
		} else {
			Animation rotateImage;
			// A code that matches none of the four cases leaves the bar as it was.
			switch(action) {
			// While playing, the button shows pause and sends REQUEST_PAUSE, and the tweet button
			// shares the current song.
			case PlayService.CURRENT_ACTION.IS_PLAYING:
				Log.d(Config.TAG, "prepareMedia@isPlaying");
				Log.d(Config.TAG, "Received request that a song is playing: " + mediaName + " -- " + mediaUrl);
				txtSongName.setText(getString(R.string.player_listeningto).replace("$1", mediaName));
				btnPlayPause.setImageResource(R.drawable.btn_pause);
				btnPlayPause.setAnimation(null);
				// The listener is replaced on each update rather than added to, so only the latest
				// state's action runs.
				btnPlayPause.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pingMusicService(PrincipalActivity.this, PrincipalActivity.CURRENT_ACTION.REQUEST_PAUSE);					
					}
				});
				btnTweet.setImageResource(R.drawable.btn_tweet);
				btnTweet.setAnimation(null);
				btnTweet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						openTweetDialog(new Song(mediaName, mediaUrl));
					}
				});
				break;
			// While paused, the button sends REQUEST_RESUME. The song name text is left as it was.
			case PlayService.CURRENT_ACTION.IS_PAUSED:
				Log.d(Config.TAG, "prepareMedia@isPlaying");
				Log.d(Config.TAG, mediaName + " -- " + mediaUrl);
				btnPlayPause.setImageResource(R.drawable.btn_play);
				btnPlayPause.setAnimation(null);
				btnPlayPause.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pingMusicService(PrincipalActivity.this, PrincipalActivity.CURRENT_ACTION.REQUEST_RESUME);
					}
				});
				btnTweet.setImageResource(R.drawable.btn_tweet);
				btnTweet.setAnimation(null);
				btnTweet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						openTweetDialog(new Song(mediaName, mediaUrl));
					}
				});
				break;
			// While loading, the play button becomes a spinning refresh icon with no listener
			// change, and tweeting is disabled by removing its listener.
			case PlayService.CURRENT_ACTION.IS_LOADING:
				Log.d(Config.TAG, "prepareMedia@isLoading");
				Log.d(Config.TAG, mediaName + " -- " + mediaUrl);
				rotateImage = AnimationUtils.loadAnimation(this, R.anim.icon_rotator_linear);
				btnPlayPause.setImageResource(R.drawable.refresh);
				btnPlayPause.setAnimation(rotateImage);
				txtSongName.setText("Cargando a " + mediaName + "..." );
				btnTweet.setAnimation(null);
				btnTweet.setImageResource(R.drawable.ic_action_twitter_disabled);
				btnTweet.setOnClickListener(null);
				break;
			// When playback ends, both buttons get disabled images and no listeners, and the label
			// goes back to the "select a song" prompt.
			case PlayService.CURRENT_ACTION.IS_ENDED:
				Log.d(Config.TAG, "prepareMedia@isEnded");
				Log.d(Config.TAG, mediaName + " -- " + mediaUrl);
				btnPlayPause.setAnimation(null);
				txtSongName.setText(getString(R.string.select_song));      
				btnPlayPause.setImageResource(R.drawable.icon_play_disabled);
				btnPlayPause.setOnClickListener(null);
				btnTweet.setAnimation(null);
				btnTweet.setImageResource(R.drawable.ic_action_twitter_disabled);
				btnTweet.setOnClickListener(null);
				break;
			}
		}
	}

	/**
	 * The back key sends the task to the background instead of finishing, so only the menu's exit
	 * entry calls finish().
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	/**
	 * Posted through runOnUiThread because AsyncTask must be created and executed on the UI
	 * thread, and the scroll listener and search field both call this.
	 */
	private void sendNewSearchRequest() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Cancel any previous search task.
				if(searchTask != null) {
					// The old task is cancelled before the field is replaced. Its onCancelled then
					// sees that searchTask is no longer itself.
					searchTask.cancel(true);
				}
				searchTask = new AsyncUrlFetcher().execute();
			}
		});
	}

	/**
	 * Fetches one page of currentSearchQuery from each provider in a fixed order, publishing each
	 * provider's list as soon as it returns, so rows appear in that order.
	 */
	protected class AsyncUrlFetcher extends AsyncTask<Void, ArrayList<Song>, Void> {
		/**
		 * Runs on the UI thread before the background work starts. It logs the query and page,
		 * shows the spinner, and swaps the start layout for the results list.
		 */
		@Override 
		protected void onPreExecute() {
			sendAnalyticsEvent(PrincipalActivity.this, "Buscar", "Keyword", currentSearchQuery);
			sendAnalyticsEvent(PrincipalActivity.this, "Buscar", "Página", String.valueOf(currentPageNumber));
			Log.d(Config.TAG, "AsyncUrlFetcher@onPreExecute");
			Log.d(Config.TAG, "(PrincipalActivity) currentPage = " + currentPageNumber);
			LoadingIcon.Show(PrincipalActivity.this, findViewById(R.id.loadingSpinner));
			layoutAppStart.setVisibility(View.GONE);
			resultsList.setVisibility(View.VISIBLE);
		}
		/**
		 * Runs off the UI thread and reads currentSearchQuery and currentPageNumber as each
		 * provider is called.
		 */
		@Override
		protected Void doInBackground(Void... dummy) {
			Log.d(Config.TAG, "AsyncUrlFetcher@doInBackground");
			// Each provider's list goes out through its own publishProgress, so one varargs call
			// always holds exactly one list.
			try {
				ArrayList<Song> xiamiData = Xiami.search(currentSearchQuery, currentPageNumber);
				Log.d(Config.TAG, "(Xiami) Fetched " + xiamiData.size() + " results");
				publishProgress(xiamiData);  

				ArrayList<Song> mp3skullData = MP3Skull.search(currentSearchQuery, currentPageNumber);
				Log.d(Config.TAG, "(MP3Skull) Fetched " + mp3skullData.size() + " results");
				publishProgress(mp3skullData);

				ArrayList<Song> exfmData = Exfm.search(currentSearchQuery, currentPageNumber);
				Log.d(Config.TAG, "(Exfm) Fetched " + exfmData.size() + " results");
				publishProgress(exfmData);

				ArrayList<Song> dilandauData = Dilandau.search(currentSearchQuery, currentPageNumber);
				Log.d(Config.TAG, "(Dilandau) Fetched " + dilandauData.size() + " results");
				publishProgress(dilandauData);

				ArrayList<Song> mp3juicesData = MP3Juices.search(currentSearchQuery, currentPageNumber);
				Log.d(Config.TAG, "(MP3Juices) Fetched " + mp3juicesData.size() + " results");
				publishProgress(mp3juicesData);
				
				ArrayList<Song> sonicoData = SonicoMusica.search(currentSearchQuery, currentPageNumber);
				Log.d(Config.TAG, "(SonicoMusica) Fetched " + sonicoData.size() + " results");
				publishProgress(sonicoData);
				
				ArrayList<Song> goearData = Goear.search(currentSearchQuery, currentPageNumber);
				Log.d(Config.TAG, "(Goear) Fetched " + goearData.size() + " results");
				publishProgress(goearData);
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError skips the providers still left for this page. The toast is
				// posted to the UI thread because this method runs off it.
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String message = getString(R.string.app_oom_error);
						Toast.makeText(PrincipalActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
			Log.d(Config.TAG, "AsyncUrlFetcher@doInBackground@Return");
			return null; 
		}

		/**
		 * Runs on the UI thread for each published list. Empty batches are skipped so the adapter
		 * is not refreshed for nothing.
		 */
		@Override
		protected void onProgressUpdate(ArrayList<Song>... resultados) {
			Log.d(Config.TAG, "AsyncUrlFetcher@onProgressUpdate");
			super.onProgressUpdate(resultados);
			// Rows that a replaced search sent before it was cancelled stay out of the new list.
			if(resultados.length == 1 && !isCancelled()) {
				Log.d(Config.TAG, "AsyncUrlFetcher@onProgressUpdate@passedIfLength");
				if(!resultados[0].isEmpty()) {
					Log.d(Config.TAG, "AsyncUrlFetcher@onProgressUpdate@passedIfEmpty");
					// if results are found
					results.addAll(resultados[0]);
					listAdapter.notifyDataSetChanged();
				}
				Log.d(Config.TAG, "AsyncUrlFetcher@onProgressUpdate@Return");
			}
		}

		/**
		 * results holds every page so far, so the "no results" toast and the return to the start
		 * layout happen only when no page has added any rows. Later pages that add nothing leave
		 * the list as it is.
		 */
		@Override
		protected void onPostExecute(Void arg0) {
			Log.d(Config.TAG, "AsyncUrlFetcher@onPostExecute");
			if(results.isEmpty()) {
				Toast.makeText(PrincipalActivity.this, getString(R.string.toast_noresult), Toast.LENGTH_LONG).show();
				layoutAppStart.setVisibility(View.VISIBLE);
				resultsList.setVisibility(View.GONE);
			}
			LoadingIcon.Hide(PrincipalActivity.this, findViewById(R.id.loadingSpinner));
			// Moves to the next page, so the next scroll request asks for page 2 after page 1, and
			// so on.
			currentPageNumber++;
		}

		/**
		 * In the code shown here, the task is cancelled only right before searchTask is replaced,
		 * so this guard usually finds another task there.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d(Config.TAG, "AsyncUrlFetcher@onCancelled");
			// A search that a new one replaced leaves the spinner and the page counter to it.
			if(searchTask == this) {
				LoadingIcon.Hide(PrincipalActivity.this, findViewById(R.id.loadingSpinner));
				currentPageNumber++;
			}
		}

	}  

	/**
	 * Asks for the next page when the user scrolls within visibleThreshold rows of the end, but
	 * only after the rows from the last request have arrived and the fetcher has finished.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {

		/**
		 * How many rows from the end may remain before another page is requested.
		 */
		private int visibleThreshold = 5;
		/**
		 * The item count seen when the last growth was noticed. Growth past it marks the pending
		 * page as arrived.
		 */
		private int previousTotal = 0;
		/**
		 * Starts true so that a scroll event before the first rows arrive, such as the one the
		 * list sends when the listener is attached, never reads searchTask.
		 */
		private boolean loading = true;

		public EndlessScrollListener() {
		}
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		/**
		 * Example with threshold 5: with 40 rows, 10 visible and the first visible row at 26, 40 -
		 * 10 = 30 is not more than 26 + 5 = 31, so a new page is requested.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Clears loading only when the row count grows. If a page adds no rows, loading stays
			// true and no further pages are requested for this search.
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}
			// Also waits until the fetcher has reached FINISHED. A fetch that is still publishing
			// batches blocks a request even after loading was cleared by its first rows.
			if (!loading && searchTask.getStatus() == AsyncTask.Status.FINISHED && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				loading = true;
				sendNewSearchRequest();
			}
		}

		/**
		 * Scroll state changes are not needed, because onScroll alone drives page requests.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Don't care			
		}
	}  
}
