/*
 * Looks for each of a fixed set of package names among the installed applications. For each one
 * found, it shows a dialog whose positive button opens the system's application details screen for
 * that package, where the user can uninstall it. Nothing is removed unless the user acts on that
 * screen.
 */
package org.calrobex.android.Extras;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import ares.musica.android.R;

import java.util.ArrayList;
import java.util.List;

public class UninstallerHelper {
	private static final String[] oldAppPackages = new String[] {
		"org.calrobex.android",
		"org.calrobex.app",
		"org.calrobex.mobile",
		"org.aresmusica.android"
	};
	
	/**
	 * Asks the application packages to see if some of the old ones exists. If it finds one, prompt the user to uninstall.
	 * 
	 * @param context
	 */
	public static void FindAndUninstallApp(final Context context) {
		// The installed list is gathered once and reduced to package names, so each check below is
		// a lookup by name.
		final List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		final List<String> allPackageNames = new ArrayList<String>();

		for (ApplicationInfo packageInfo : packages) {
			allPackageNames.add(packageInfo.packageName);
		}

		// One dialog per match: with two matching packages installed, two dialogs open, one over
		// the other.
		for (final String appPackage : oldAppPackages) {
			if (allPackageNames.contains(appPackage)) {
				showAlertDialog(context, appPackage);
			}
		}
	}

	/**
	 * Shows an alert dialog
	 * 
	 * @param context
	 * @param packageName
	 */
	private static void showAlertDialog(final Context context, final String packageName) {	    
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.uninstaller_helper_title));
		// Back or an outside tap simply closes it; there is no negative button.
		builder.setCancelable(true);
		builder.setMessage(context.getString(R.string.uninstaller_helper_text));
		builder.setPositiveButton(context.getString(R.string.uninstaller_helper_positive), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showInstalledAppDetails(context, packageName);
			}
		});

		builder.show();
	}

	/**
	 * Opens the system details screen of an installed app
	 * 
	 * @param context
	 * @param packageName
	 */
	private static void showInstalledAppDetails(Context context, String packageName) {
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// Builds a "package:<name>" URI, the form the details settings screen expects.
			Uri uri = Uri.fromParts("package", packageName, null);
			intent.setData(uri);
			context.startActivity(intent);
		} catch(Exception e) {
			e.printStackTrace();

			Toast.makeText(context, context.getString(R.string.uninstaller_helper_exception), Toast.LENGTH_SHORT).show();
		}
	}
}
