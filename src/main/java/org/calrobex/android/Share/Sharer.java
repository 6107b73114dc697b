/*
 * Sends a song's name and URL as a UTF-8 form-encoded HTTP PUT to a fixed endpoint on a background
 * thread, then hands the response body text to a caller-supplied callback. Either GenerateUrl
 * overload builds a UrlGenerator task and starts it. doInBackground does the request off the UI
 * thread, and onPostExecute passes its return value to SharerInterface.onShareDone on the UI
 * thread.
 */
package org.calrobex.android.Share;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.Song;

public class Sharer {
    public static void GenerateUrl(Song song, SharerInterface callback) {
        new UrlGenerator(song, callback).execute();
    }

    public static void GenerateUrl(String name, String url, SharerInterface callback) {
        // Wraps the raw name and URL in a Song, so both overloads share one task path.
        new UrlGenerator(new Song(name, url), callback).execute();
    }

    static private class UrlGenerator extends AsyncTask<Void, Void, String> {

        private static final String endpoint = "http://android.sharer.example/twitter/creator.php";
        private Song song;
        private SharerInterface callback;

        public UrlGenerator(Song song, SharerInterface callback) {
            this.song = song;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Keeps this initial value if any step in the try block throws, so the callback still
            // receives a string.
            String result = "";
            HttpClient client = new DefaultHttpClient();
            HttpPut put = new HttpPut(endpoint);
            put.setHeader("User-Agent", "CalroBexAndroid/1.0 - http://android.sharer.example");

            try {
                Log.d(Config.TAG, "SharerAsync: Generating url to share...");
                Log.d(Config.TAG, "SharerAsync: " + song);
                List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
                reqParams.add(new BasicNameValuePair("song_name", song.name));
                reqParams.add(new BasicNameValuePair("song_url", song.url));
                put.setEntity(new UrlEncodedFormEntity(reqParams, "UTF-8"));
                HttpResponse response = client.execute(put);
                result = EntityUtils.toString(response.getEntity());
                Log.d(Config.TAG, "Pinger response: " + result);
            } catch (Exception e) {
                Log.d(Config.TAG, "PingerAsync: Something went wrong...");
                e.printStackTrace();
            }
            // Runs after the try block whether or not the request failed, shutting down the
            // client's connection manager.
            client.getConnectionManager().shutdown();
            // Holds the background thread for 2.5 seconds before returning, so the callback fires
            // at least that long after the task starts.
            SystemClock.sleep(2500);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread with doInBackground's return value.
            callback.onShareDone(result);
        }

    }
}
