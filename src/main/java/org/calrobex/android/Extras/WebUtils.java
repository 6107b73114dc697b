/*
 * Sends GET or form-encoded POST requests with Apache HttpClient and returns the response body as
 * a string. Each public request method ends in execute, which applies the caller's headers and
 * runs the request on a new client.
 */
package org.calrobex.android.Extras;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP helpers. Errors are thrown to the caller, which catches them.
 */
public class WebUtils {
	private static final String[] userAgents = new String[] {
		"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0",
		"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36",
		"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9) AppleWebKit/537.71 (KHTML, like Gecko) Version/7.0 Safari/537.71",
		"Mozilla/5.0 (Linux; U; Android 4.0.4; es-es; GT-I9100 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
	};

	/**
	 * Picks one of the four agents with equal chance; a caller has to pass it in the header map,
	 * since execute adds no headers of its own.
	 */
	public static String getRandomUserAgent() {
		return userAgents[new Random().nextInt(userAgents.length)];
	}

	/**
	 * Same as a GET with an empty header map, so no headers are added.
	 */
	public static String readUrl(String url) throws IOException {
		return readUrl(url, new HashMap<String, String>());
	}

	public static String readUrl(String url, HashMap<String, String> headers) throws IOException {
		return execute(new HttpGet(url), headers);
	}

	/**
	 * Posts the pairs form-encoded in UTF-8 and returns the response body.
	 */
	public static String postToUrl(String url, ArrayList<NameValuePair> payload, HashMap<String, String> headers) throws IOException {
		HttpPost post = new HttpPost(url);
		// An empty payload gives an empty body.
		post.setEntity(new UrlEncodedFormEntity(payload, "UTF-8"));
		return execute(post, headers);
	}

	private static String execute(HttpUriRequest request, HashMap<String, String> headers) throws IOException {
		// setHeader replaces any header of the same name already on the request.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
		// The status code is not read, so the body comes back whatever the status.
		HttpResponse response = new DefaultHttpClient().execute(request);
		// UTF-8 applies only when the response does not name its own charset.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
