/*
 * Gives the app's screens one lifecycle: onCreate starts Analytics, calls the subclass's
 * setContentView hook, installs the layout's toolbar as the action bar and turns on the Up arrow,
 * while onStart and onStop report the screen to Analytics. Subclasses answer abstract questions
 * (analytics title and type, toolbar, detail screen, parent reachable) that the base reads at
 * those points. Up from a top screen restarts the launcher activity over the back stack, while Up
 * from a detail screen only finishes it.
 */
package com.galdevio.radio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the app's screens: it sets the content view through the {@link #setContentView()}
 * hook, makes the layout's toolbar the action bar, and leads Up back to the main menu (the
 * launcher), which lists the screens named in {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether the main menu lists the activity, so that Up leads back to it. */
	public static class ParentChecker {
		/**
		 * The answer depends only on whether the activity's fully qualified class name is an exact
		 * entry of its own getParentClassNamesArray.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.initialize(this);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout with no view of id toolbar leaves the action bar as the theme supplies it.
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		// The Up arrow shows for detail screens and for screens the main menu reaches; with no
		// action bar at all nothing is set.
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No colour is generated from the toolbar: -1 tells the screen to use its theme's colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Called when the screen's ads may be loaded again. */
	public void onDelayedAdLoad() {
	}

	/** Gives the toolbar's background and text colours, -1 where there is none. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// Whenever show is false the result is false, which keeps the menu hidden whatever the
		// framework returns.
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item other than Up goes to the framework's handling.
		if (item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);
		// A detail screen goes back to the screen that opened it, a top screen to the main menu.
		if (!isDetailActivity()) {
			Intent up = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// CLEAR_TOP with SINGLE_TOP brings a running main menu forward and drops the screens
			// above it, instead of stacking a second copy.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
		}
		// Both paths finish this screen, so a detail screen returns to whatever lies below it on
		// the back stack.
		finish();
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onActivityStop in onStop, so each visible period is reported once.
		Analytics.onActivityStart(this, getActivityTitleForAnalytics());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.onActivityStop(this);
	}
}
