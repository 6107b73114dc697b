/*
 * Opens a dialog listing the MP3 files in the app's download folder, or shows a toast when the
 * folder is missing or empty. The dialog is shown first, then a toast with the folder path, and
 * only after that is the folder scanned and the list filled through a DownloadsAdapter. The scan
 * also deletes visible, readable files under 1 KB.
 */
package org.calrobex.android.Extras;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import ares.musica.android.R;

import java.io.File;
import java.io.FileFilter;

public class ShowDownloadsHelper {
	public static void ShowDownloadsFolder(final Context ctx) {
		final File f = new File(Config.APP_DOWNLOADED_FILES);

		// Check if the download folders exist and has files
		if (!f.exists() || f.list() == null || f.list().length == 0) {
			String message = ctx.getString(R.string.app_folder_selector_nofolder);
			Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
			
			return;
		}

		// Inflate layout
		final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_downloadfolder, null);

		ListView resultsList = (ListView) v.findViewById(R.id.listDownloads);

		// Alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx); 
		builder.setTitle(ctx.getString(R.string.app_folder_title));
		builder.setIcon(R.drawable.downloadlist_dialog_icon);
		builder.setView(v);
		// The close button needs no action because pressing it already dismisses the dialog.
		builder.setPositiveButton(ctx.getString(R.string.app_folder_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Nothing to see here...
			}
		});
		builder.setCancelable(true);
		builder.show();

		Toast toast = Toast.makeText(ctx, String.format("%s %s", ctx.getString(R.string.app_folder_location), f.toString()), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();

		// Find files and remove small ones
		File[] results = f.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// Hidden, unreadable and directory entries are left untouched and kept out of the
				// list.
				if (!pathname.isHidden() && pathname.canRead() && !pathname.isDirectory()) {
					// Deleted files are also kept out of the list.
					if (pathname.length() < 1024) { // Files under 1KB are deleted
						pathname.delete();
					} else {
						String str = pathname.getName();
						// The extension is whatever follows the last dot and is compared
						// case-sensitively: "a.song.mp3" passes, "a.MP3" does not, and a name with
						// no dot is compared whole.
						int i = str.lastIndexOf(".");
						String ext = str.substring(i + 1, str.length());

						if (ext.equals("mp3")) {
							return true;
						} else {
							return false;
						}
					}
				}

				return false;
			}
		});

		DownloadsAdapter adapter = new DownloadsAdapter(results, ctx);
		resultsList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
