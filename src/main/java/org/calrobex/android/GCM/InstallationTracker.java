package org.calrobex.android.GCM;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * One id for this installation, kept in a file of the app so that it stays the same across
 * launches. It changes only when the app's data is cleared or the app is installed again.
 */
public class InstallationTracker {
	private static final String INSTALLATION = "INSTALLATION";

	public synchronized static String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists()) {
				FileOutputStream out = new FileOutputStream(installation);
				out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				out.close();
			}
			RandomAccessFile in = new RandomAccessFile(installation, "r");
			byte[] bytes = new byte[(int) in.length()];
			in.readFully(bytes);
			in.close();
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
