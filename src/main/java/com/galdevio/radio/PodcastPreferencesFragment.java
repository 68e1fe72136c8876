/*
 * Preference screen built from R.xml.podcast_prefs and passed to PreferenceSetup.setUp. It keeps a
 * handle on the "DEFAULT_PLAY_MODE" list preference. While the fragment is resumed, it listens to
 * the default SharedPreferences and shows the selected entry of any changed ListPreference as that
 * preference's summary. The listener is registered in onResume and removed in onPause, so changes
 * made while paused are picked up only through the summary refresh in onResume.
 */
package com.galdevio.radio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

//------------------------------------------------------------------------------
@SuppressWarnings("deprecation")
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
   /**
    * Found in onCreatePreferences and used in onResume, so the XML must declare the
    * "DEFAULT_PLAY_MODE" key as a list.
    */
   private ListPreference playModePreference;

   //---------------------------------------------------------------------------
   @Override
   public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
   {
      addPreferencesFromResource(R.xml.podcast_prefs);	// Load the preferences from an XML resource

      PreferenceSetup.setUp(this);

      this.playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
   }

   //---------------------------------------------------------------------------
   @Override
   public void onPause()
   {
      super.onPause();

      // Unregister the listener whenever a key changes
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // Pairs with the registration in onResume, so no callbacks arrive while the fragment is
      // paused.
      if(preferences != null)
         preferences.unregisterOnSharedPreferenceChangeListener(this);
   }

   //---------------------------------------------------------------------------
   @Override
   public void onResume()
   {
      super.onResume();
      // Refreshed on every resume because changes made while paused produced no callback.
      playModePreference.setSummary((CharSequence)playModePreference.getEntry().toString());

      // Set up a listener whenever a key changes
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if(preferences != null)
         preferences.registerOnSharedPreferenceChangeListener(this);
   }

   //---------------------------------------------------------------------------
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      // Show current value
      final Preference pref = findPreference(key);
      // Keys with no preference on this screen give null from findPreference and fail the
      // instanceof test, so they and any non-list preferences are ignored.
      if (pref instanceof ListPreference)
      {
         final ListPreference listPref = (ListPreference)pref;
         pref.setSummary(listPref.getEntry());
      }
   }
}
