package org.calrobex.android.Extras;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class UpdaterUtils {
	/**
	 * True only when the file's MD5, in hex, equals the given checksum (case ignored). An empty
	 * checksum or an unreadable file gives false.
	 */
	public static boolean checkMD5(String md5, File file) {
		if (md5 == null || md5.trim().length() == 0 || file == null || !file.isFile()) {
			return false;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream input = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			for (int count; (count = input.read(buffer)) != -1;) {
				digest.update(buffer, 0, count);
			}
			input.close();
			String calculated = String.format("%032x", new BigInteger(1, digest.digest()));
			return calculated.equalsIgnoreCase(md5.trim());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
