/*
 * Lists downloaded files in a ListView, one row per entry of a File array the caller supplies.
 * Each row shows the file name, then a line with the downloaded label, the last-modified date and
 * the SI-formatted size. Tapping a row asks the system to play that file as audio. Rows are
 * recycled through a ViewHolder kept in the view tag.
 */
package org.calrobex.android.Extras;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ares.musica.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadsAdapter extends BaseAdapter {
	Context cont;
	File[] results;
	/**
	 * Day-first pattern with a fixed US locale, so the order of day, month and year does not
	 * change with the device locale.
	 */
	SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

	public DownloadsAdapter(File[] results, Context c) {
		this.results = results;
		this.cont = c;
	}

	public int getCount() {
		return results.length;
	}

	public File getItem(int pos) {
		return results[pos];
	}

	/**
	 * The position doubles as the id, so ids shift if the array changes.
	 */
	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int position, View convertedView, ViewGroup parentView) {
		View v = convertedView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.single_download_item, null);

			holder = new ViewHolder();
			holder.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
			holder.txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);

			v.setTag(holder);
		} else {
			// Recycled row: the child views cached in the tag are reused instead of being looked
			// up again.
			holder = (ViewHolder) v.getTag();
		}

		final File data = results[position];

		String fileName = data.getName();
		// SI units (base 1000): a 3,500,000-byte file gives exponent 2 and reads "3.5 MB"; files
		// under 1000 bytes read as a plain "N B".
		String fileSize = Utils.humanReadableByteCount(data.length(), true);
		String fileDate = String.format("%s %s \u2014 %s",
				cont.getString(R.string.app_folder_downloaded),
				format.format(new Date(data.lastModified())), fileSize);

		holder.txtTitle.setText(fileName);
		holder.txtDateTime.setText(fileDate);

		// The listener is replaced on every bind because rows are recycled; it captures the file
		// for this position, not the row's earlier item.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Starts an activity to playback file.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(data), "audio/*");
					cont.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();

					Toast.makeText(cont, cont.getString(R.string.app_playmusic_cantopen), Toast.LENGTH_SHORT).show();
				}
			}
		});

		return v;
	}

	private static class ViewHolder {
		public TextView txtTitle;
		public TextView txtDateTime;
	}
}
