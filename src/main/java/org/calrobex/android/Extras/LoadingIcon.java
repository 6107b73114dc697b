/*
 * Shows or hides a spinning loading view. Show attaches the rotation animation and makes the view
 * visible; Hide detaches the animation and sets the view GONE, so it no longer takes layout space.
 */
package org.calrobex.android.Extras;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ares.musica.android.R;

public class LoadingIcon {
	public static void Show(Context applicationContext, View loadingIcon) {
		// If either argument is null, the call does nothing.
		if (loadingIcon != null && applicationContext != null) {
			Animation rotateImage = AnimationUtils.loadAnimation(applicationContext, R.anim.icon_rotator);
			loadingIcon.setAnimation(rotateImage);

			loadingIcon.setVisibility(View.VISIBLE);
		}
	}
	
	public static void Hide(Context applicationContext, View loadingIcon) {
		if (loadingIcon != null && applicationContext != null) {
			loadingIcon.setAnimation(null);

			loadingIcon.setVisibility(View.GONE);
		}
	}
}
