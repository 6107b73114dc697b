package org.calrobex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import ares.musica.android.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Runs stubs/WebServer.java for the tests (reached through stubs/hosts) and waits for the app's
 * background work while the main looper runs.
 */
public class TestSupport {
	private static Process server;
	private static int offered;

	/** Starts the stand-in server offering the given app version, unless it runs with it already. */
	public static synchronized void startServer(int version) throws Exception {
		if (server != null && server.isAlive() && offered == version) {
			return;
		}
		ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().orElse("").contains("stubs/WebServer.java"))
				.forEach(p -> p.destroy());
		while (accepts()) {
			Thread.sleep(50);
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WebServer.java", String.valueOf(version))
				.redirectErrorStream(true).redirectOutput(new File("target/webserver.log")).start();
		final Process started = server;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> started.destroy()));
		offered = version;
		long end = System.currentTimeMillis() + 30000;
		while (!accepts()) {
			if (System.currentTimeMillis() > end) {
				fail("the stand-in web server did not start");
			}
			Thread.sleep(100);
		}
	}

	private static boolean accepts() {
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** PrincipalActivity as the splash screen starts it, resumed and visible, so its list is laid out. */
	public static PrincipalActivity launch() {
		return Robolectric.buildActivity(PrincipalActivity.class).setup().get();
	}

	/** Types the query into the search box, presses search and waits until the search ends. */
	public static ListView search(PrincipalActivity activity, String query) throws InterruptedException {
		EditText box = (EditText) activity.findViewById(R.id.txtSearchInput);
		box.setText(query);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final View spinner = activity.findViewById(R.id.loadingSpinner);
		waitFor(() -> spinner.getVisibility() == View.GONE);
		return (ListView) activity.findViewById(R.id.resultsList);
	}

	/** The view of a result row, as the list shows it. */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** What the stand-in server recorded at that address (pings, registrations). */
	public static String read(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Waits until the stand-in server lists the line at that address. */
	public static void waitForRecord(String url, String line) throws InterruptedException {
		waitFor(() -> {
			try {
				return read(url).contains(line);
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}
}
