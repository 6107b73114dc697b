/*
 * Binds a list of Song search results to rows that each hold a name and play, download and
 * ringtone buttons. Each button passes the row's Song and the adapter's Context to a static
 * request method on PrincipalActivity, so the adapter keeps no playback or download state of its
 * own. The list is read on every call, so the caller must call notifyDataSetChanged after changing
 * it.
 */
package org.calrobex.android.Extras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ares.musica.android.R;

import java.util.ArrayList;

import org.calrobex.android.PrincipalActivity;

public class ResultsAdapter extends BaseAdapter {
	Context cont;
	/**
	 * Kept by reference; getCount and getItem read it on each call.
	 */
	ArrayList<Song> results;

	public ResultsAdapter(ArrayList<Song> results, Context c) {
		this.results = results;
		this.cont = c;
	}

	public int getCount() {
		return results.size();
	}

	public Song getItem(int pos) {
		return results.get(pos);
	}

	/**
	 * The position serves as the id; ids shift when items are inserted or removed.
	 */
	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int position, View convertedView, ViewGroup parentView) {
		View v = convertedView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.single_song_result, null);

			holder = new ViewHolder();
			holder.songName = (TextView) v.findViewById(R.id.txtListSongName);
			holder.btnPlay = (ImageView) v.findViewById(R.id.btnListPlay);
			holder.btnDownload = (ImageView) v.findViewById(R.id.btnListDownload);
			holder.btnRingtone = (ImageView) v.findViewById(R.id.btnListRingtone);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final Song data = results.get(position);
		
		holder.songName.setText(data.name);
		// The play and download buttons also carry the song URL as their tag; the ringtone button
		// gets no tag.
		holder.btnPlay.setTag(data.url);
		holder.btnDownload.setTag(data.url);

		// Download button action
		holder.btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrincipalActivity.sendDownloadRequest(cont, data);
			}
		});

		// Play button action
		holder.btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrincipalActivity.sendPlayRequest(cont, data);
			}
		});

		// Ringtone button action
		holder.btnRingtone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrincipalActivity.sendRingtoneRequest(cont, data);
			}
		});

		return v;
	}

	private static class ViewHolder {
		public TextView songName;
		public ImageView btnPlay;
		public ImageView btnDownload;
		public ImageView btnRingtone;
	}
}
