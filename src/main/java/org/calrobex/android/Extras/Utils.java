package org.calrobex.android.Extras;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ares.musica.android.R;

import java.net.URLEncoder;
import java.util.Locale;

public class Utils {
	/** 
	 * Tries to parse a string to an int, if it fails it won't throw a NumberFormatException.
	 * 
	 * @param integer
	 * @return null If it can't be parsed
	 *  
	 */
	public static Integer tryParseInt(String integer) {
		// Null, empty, non-numeric or out-of-range input gives null, never an exception.
		Integer i = null;
		try {
			i = Integer.parseInt(integer);
		} catch (Exception e) { /* Nothing here */ }

		return i;
	}

	/**
	 * 
	 * @param source
	 *            The HTML input.
	 * @param tagPrefix
	 *            The starting prefix, the place to start searching. Example:
	 *            <code>&lt;option value="</code>
	 * @param tagPostfix
	 *            The ending postfix, the place to stop searching. Example:
	 *            <code>"&gt;</code>
	 * @return The string result.
	 */
	public static String search(String source, String tagPrefix, String tagPostfix) {
		String newstring = "";
		// Null arguments count as empty, and all three are trimmed.
		String _source = source != null ? source.trim() : "";
		String _start = tagPrefix != null ? tagPrefix.trim() : "";
		String _stop = tagPostfix != null ? tagPostfix.trim() : "";

		// The empty result comes only when source, prefix and postfix are all empty.
		if ("".equals(_source) && "".equals(_start) && "".equals(_stop)) {
			newstring = "";
		} else {
			// split treats prefix and postfix as regular expressions, so characters like "." or
			// "(" match as patterns. The result is the text between the first prefix and the next
			// postfix. With no text after the prefix, the result is the source up to the prefix, or
			// all of it when the prefix is missing.
			String[] rs = _source.split(_start);
			if (rs.length > 1) {
				rs = rs[1].split(_stop);
			}
			newstring = rs[0];
		}

		return newstring;
	}

	/**
	 * Gets an excerpt out of a string
	 * 
	 * @param input
	 * @param numberOfWords
	 *            How many words are needed in our excerpt
	 * @return The excerpt of the string given
	 */
	public static String getExcerpt(String input, int numberOfWords) {
		// Input with at least numberOfWords space-separated words is cut and ends with "...". With
		// 2 words, "a b c" gives "a b...", and "a b" also gives "a b...". Shorter input, or input
		// without a space, comes back unchanged.
		StringBuilder output = new StringBuilder();

		String excerpt = input;
		int count = 0;

		if (excerpt.contains(" ")) {
			String[] words = excerpt.split(" ");

			if (words.length > numberOfWords - 1) {
				for (int i = 0; i < numberOfWords; i++) {
					output.append(words[i] + " ");
				}

				excerpt = output.toString().trim();
				count = excerpt.length();

				// An excerpt that already ends in "..." is not given a second one.
				if (count >= 3 && excerpt.substring(count - 3).equals("...")) {
					return excerpt;
				} else {
					excerpt = excerpt + "...";
				}
			}
		}

		return excerpt;
	}

	/**
	 * Gets the package name
	 * 
	 * @param context
	 * @return The package name.
	 */
	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Gets an excerpt out of a string
	 * 
	 * @param input
	 * @return The excerpt of the string given
	 */
	public static String getExcerpt(String input) {
		return getExcerpt(input, 10);
	}

	/**
	 * Gets the url to download a ringtone, from the parameters of the URL
	 * 
	 * @param name
	 * @return The ringtone url
	 */
	public static String getRingtoneUrl(String name) {
		String ringtoneUrl = null;
		String[] mSong = null;

		try {
			// Exactly one hyphen splits the name into artist and song. Spaces around it are kept
			// and encoded, so "Artist - Song" sends "Artist+" and "+Song". Any other count
			// searches the whole name. A null name leaves the result null.
			mSong = name.split("-");
			if (mSong.length == 2) {
				mSong[0] = URLEncoder.encode(mSong[0], "UTF-8");
				mSong[1] = URLEncoder.encode(mSong[1], "UTF-8");
				ringtoneUrl = "http://www.ringtonematcher.com/go/?sid=YOUR_PARTNER_ID&artist=" + mSong[0] + "&song=" + mSong[1];
			} else {
				mSong[0] = URLEncoder.encode(name, "UTF-8");
				ringtoneUrl = "http://www.ringtonematcher.com/go/?sid=YOUR_PARTNER_ID&search=" + mSong[0];
			}
		} catch (Exception e) {
		}

		return ringtoneUrl;
	}

	/**
	 * Calculates and returns and x and y sizes for the sliding menu.
	 * 
	 * @param ctx
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Point calculateSizesForSlidingMenu(Context ctx) {
		// Get device width and height
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		int x = display.getWidth();
		int y = display.getHeight();

		// Get screen orientation and set size for the sliding menu
		int screenOrientation = display.getRotation();

		Point p = new Point();
		// Landscape (90 or 270) takes 40% of the width, otherwise 10% of the height. y is 8% of
		// the width. A 1080x1920 portrait display gives x=192, y=86 after truncation.
		p.x = (int) ((screenOrientation == Surface.ROTATION_90 || screenOrientation == Surface.ROTATION_270) ? (x * 0.4) : (y * 0.1));
		p.y = (int) (x * 0.08);

		Log.d(Config.TAG, "(calculateSizesForSlidingMenu) rotation: " + screenOrientation);
		Log.d(Config.TAG, "(calculateSizesForSlidingMenu) sizes.x: " + p.x);
		Log.d(Config.TAG, "(calculateSizesForSlidingMenu) sizes.y: " + p.y);

		return p;
	}

	/**
	 * Standarize format of a bytecount.
	 * 
	 * @param bytes
	 * @param si
	 * @return
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		// exp picks the largest unit not above the value. 1536 bytes gives "1.5 KiB" in binary
		// mode and "1.5 kB" in decimal.
		if (bytes < unit) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Opens an email chooser addressed to the debug destination.
	 * 
	 * @param context
	 */
	public static void sendEmailIntent(Context context) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		// NEW_TASK lets the chooser start from a non-activity context.
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sharingIntent.setType("vnd.android.cursor.dir/email");
		String[] to = { context.getString(R.string.emaildebug_destination) };
		sharingIntent.putExtra(Intent.EXTRA_EMAIL, to);

		Intent chooserIntent = Intent.createChooser(sharingIntent, context.getString(R.string.emaildebug_sendusing));
		context.startActivity(chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * Opens a website using the user web browser.
	 * 
	 * @param appContext
	 * @param websiteUrl
	 */
	public static void openWebsite(Context appContext, String websiteUrl) {
		try {
			appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl)));		
		} catch (ActivityNotFoundException e) {
			Toast.makeText(appContext, appContext.getString(R.string.exception_nowebbrowser), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens a dialog with the webpage; links open in the web browser.
	 * 
	 * @param ctx
	 * @param url
	 */
	@SuppressLint("SetJavaScriptEnabled") 
	public static void openWebDialog(final Context ctx, String url) {
		WebView wv = new WebView(ctx);

		wv.loadUrl(url);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setHorizontalScrollBarEnabled(false);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utils.openWebsite(ctx, url);

				return true;
			}
		});

		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

		alert.setTitle(ctx.getString(R.string.action_faqs));
		alert.setView(wv);
		alert.setCancelable(true);
		alert.setNegativeButton(ctx.getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) { }
		});

		alert.show();
	}
}
