/*
 * Starts the Website774964 activity under Robolectric. Its WebView must show the bundled index
 * page under the title "Web Site". A mailto link must go to another app as an ACTION_VIEW intent
 * while the page stays put, and Up must open MainMenu and finish the screen.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Website774964Test {
	@Test
	public void loadsItsStartPageAndHandsAMailLinkToAnotherApp() {
		Website774964 screen = Robolectric.buildActivity(Website774964.class).setup().get();
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Website774964/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals("Web Site", screen.getSupportActionBar().getTitle().toString());

		// true tells the WebView not to load the link itself; the last loaded URL, still the start
		// page afterwards, confirms it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:radio@example.com"));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("mailto:radio@example.com", sent.getDataString());
		assertEquals("file:///android_asset/Website774964/index.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void upLeadsBackToTheMainMenu() {
		Website774964 screen = Robolectric.buildActivity(Website774964.class).setup().get();
		// android.R.id.home is the item id that the action bar's Up button sends.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainMenu.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
