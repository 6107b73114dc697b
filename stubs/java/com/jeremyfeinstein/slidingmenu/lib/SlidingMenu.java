/*
 * Stand-in for the SlidingMenu library, which no registry serves: a small working replacement with
 * only what the app calls. The menu view lies over the content, hidden until showMenu(); the strip
 * of behindOffset pixels beside it stays over the content, and tapping it hides the menu again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout above;
	private final LinearLayout behind;
	private final View strip;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private int shadowWidth;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		behind = new LinearLayout(context);
		behind.setVisibility(View.GONE);
		strip = new View(context);
		strip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		behind.addView(strip, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View content) {
		above.removeAllViews();
		above.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		if (behind.getChildCount() > 1) {
			behind.removeViewAt(0);
		}
		behind.addView(menu, 0, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public void showMenu() {
		behind.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		behind.setVisibility(View.GONE);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setShadowDrawable(int resId) {
		strip.setBackgroundResource(resId);
	}

	public void setBehindOffset(int behindOffset) {
		strip.getLayoutParams().width = behindOffset;
		strip.requestLayout();
	}

	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}
}
