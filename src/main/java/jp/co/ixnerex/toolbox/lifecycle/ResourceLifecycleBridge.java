package jp.co.ixnerex.toolbox.lifecycle;

import android.content.Context;

import androidx.lifecycle.c_2;
import androidx.preference.PreferenceManager;

import jp.co.ixnerex.cencplayerlib.offline.app.SettingsActivity$PreferenceHost;

/**
 * Mode picks which callback pair sets up and tears down preferences. 1 uses b and onDestroy, 2
 * uses onStart and onStop, and 3 uses onResume and onPause.
 */
public class ResourceLifecycleBridge implements c_2 {
	public ResourceLifecycleBridge(SettingsActivity$PreferenceHost host) {
		// The constructor always sets 3, so only the resume and pause pair does anything here.
		this.mode = 3;
		this.host = host;
	}

	@Override
	public final void b() {
		if (this.mode == 1) {
			((SettingsActivity$PreferenceHost) this.host).setupPreferenceManager();
		}
	}

	@Override
	public final void onDestroy() {
		if (this.mode == 1) {
			SettingsActivity$PreferenceHost settingsHost = (SettingsActivity$PreferenceHost) this.host;
			Context applicationContext = settingsHost.activity.getApplicationContext();
			// Unregisters the fragment's listener from the application context's default shared
			// preferences. That undoes what setupPreferenceManager is paired with.
			PreferenceManager.getDefaultSharedPreferences(applicationContext)
					.unregisterOnSharedPreferenceChangeListener(settingsHost.getPreferenceFragment().preferenceChangeListener);
		}
	}

	@Override
	public final void onStart() {
		if (this.mode == 2) {
			((SettingsActivity$PreferenceHost) this.host).setupPreferenceManager();
		}
	}

	@Override
	public final void onStop() {
		if (this.mode == 2) {
			SettingsActivity$PreferenceHost settingsHost = (SettingsActivity$PreferenceHost) this.host;
			Context applicationContext = settingsHost.activity.getApplicationContext();
			PreferenceManager.getDefaultSharedPreferences(applicationContext)
					.unregisterOnSharedPreferenceChangeListener(settingsHost.getPreferenceFragment().preferenceChangeListener);
		}
	}

	@Override
	public final void onResume() {
		if (this.mode == 3) {
			((SettingsActivity$PreferenceHost) this.host).setupPreferenceManager();
		}
	}

	@Override
	public final void onPause() {
		if (this.mode == 3) {
			SettingsActivity$PreferenceHost settingsHost = (SettingsActivity$PreferenceHost) this.host;
			Context applicationContext = settingsHost.activity.getApplicationContext();
			PreferenceManager.getDefaultSharedPreferences(applicationContext)
					.unregisterOnSharedPreferenceChangeListener(settingsHost.getPreferenceFragment().preferenceChangeListener);
		}
	}

	public final int mode;
	public final Host host;

	public interface Host {
	}
}
