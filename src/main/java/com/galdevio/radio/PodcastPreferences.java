/*
 * Activity that shows the podcast settings screen by placing PodcastPreferencesFragment into
 * podcast_pref_content under a toolbar with an up button. It reports start and stop to Analytics
 * and also stops AdLoader. The static getDefaultPlayMode reads the "DEFAULT_PLAY_MODE" value that
 * the fragment's list preference edits, falling back to STREAM.
 */
package com.galdevio.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

//------------------------------------------------------------------------------
public class PodcastPreferences extends AppCompatActivity
{
   protected Toolbar toolbar;

   //---------------------------------------------------------------------------
   public static PlayMode getDefaultPlayMode(Context context)
   {
      // STREAM is returned when no preference has been stored.
      PlayMode mediaPlayMode = PlayMode.STREAM;

      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      if (preferences != null)
      {
         final String playModeAsString = preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
         // valueOf throws if the stored string is not a PlayMode constant name, so the list's
         // entry values must match the enum names exactly.
         mediaPlayMode = PlayMode.valueOf(playModeAsString);
      }

      return mediaPlayMode;
   }

   //---------------------------------------------------------------------------
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Initialised before the content and the fragment are set up.
      Analytics.initialize(this);

      setContentView(R.layout.podcast_preferences_layout);
      // Run on every onCreate, recreation included, so a new fragment replaces whatever the
      // container held.
      getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

      this.toolbar = (Toolbar) findViewById(R.id.toolbar);
      // The toolbar becomes the action bar only when the layout contains it. Without it, the
      // action bar setup below depends on the theme providing one.
      if(this.toolbar != null)
         setSupportActionBar(toolbar);

      final ActionBar actionBar = getSupportActionBar();
      if(actionBar != null)
      {
         actionBar.setDisplayShowHomeEnabled(true);
         actionBar.setDisplayUseLogoEnabled(false);
         actionBar.setDisplayShowTitleEnabled(true);

         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeButtonEnabled(true);
         actionBar.setTitle(R.string.options_menu_preferences);
      }
   }

   //---------------------------------------------------------------------------
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int id = item.getItemId();

      // Up closes this screen instead of navigating to a parent. The item still goes to super,
      // whose result is returned.
      if(id == android.R.id.home)
      {
         finish();
      }

      return super.onOptionsItemSelected(item);
   }

   //---------------------------------------------------------------------------
   @Override
   public void onResume()
   {
      super.onResume();
   }

   //---------------------------------------------------------------------------
   @Override
   public void onStart()
   {
      super.onStart();

      // "Podcast Settings" is the name this screen is reported under.
      Analytics.onActivityStart(this, "Podcast Settings");
   }

   //---------------------------------------------------------------------------
   @Override
   public void onStop()
   {
      super.onStop();

      // The order is super first, then AdLoader, then Analytics.
      AdLoader.onActivityStop(this);

      Analytics.onActivityStop(this);
   }
}
