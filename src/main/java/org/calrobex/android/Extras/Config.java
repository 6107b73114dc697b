package org.calrobex.android.Extras;

import android.os.Environment;

import org.calrobex.android.PrincipalActivity;

/**
 * All fields are static and non-final, so an assignment at runtime affects every caller.
 * APP_DOWNLOADED_FILES is built once when the class loads, so changing APP_FOLDER afterwards does
 * not move it.
 */
public class Config {
	/**
	 * TAG used on logging
	 */
	public static String TAG = "CALROBEX";

	/**
	 * Ads starting prefix
	 */
	public static String START_AD = "###";

	/**
	 * Ads name ending suffix
	 */
	public static String END_NAME_AD = "(ad)";

	/**
	 * Folder to save downloads
	 */
	public static String APP_FOLDER = "/CalroBex";

	/** The user agent to be used. */
	public static String APP_UA = "CalroBexAndroid/1.0 - http://mobile.example";

	/**
	 * Status bar notifications tag and version.
	 */
	public static String NOTIFICATIONS_TAG = PrincipalActivity.class.getSimpleName() + "_v1.3";

	/**
	 * Notifications enabled or disabled config property name.
	 */
	public static String NOTIFICATIONS_CONFIG_BOOLEAN = "HasPreferencesDisabled";

	/**
	 * Downloaded files path
	 */
	public static String APP_DOWNLOADED_FILES = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + Config.APP_FOLDER;

	/**
	 * Forbidden song name fragments
	 */
	public static String[] FORBIDDEN_NAMES = new String[] { "calamaro", "alfonsina", "cambalache", "clonazepan", "fabio zerpa" };

	/**
	 * Forbidden streaming url fragments
	 */
	public static String[] FORBIDDEN_URLS = new String[] { "http://api.soundcloud.com/", "filsh" };
}
