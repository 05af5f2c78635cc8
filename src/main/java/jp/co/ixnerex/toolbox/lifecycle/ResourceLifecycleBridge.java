/*
 * Observes a lifecycle. In the callback pair picked by mode, it calls the host's syncPreferences
 * at the start and, at the end, unregisters the offline preferences' change listener from the
 * default shared preferences. The constructor sets mode to 3 and the field is final, so only
 * onResume and onPause act; the other four callbacks check their mode and do nothing.
 */
package jp.co.ixnerex.toolbox.lifecycle;

import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.preference.PreferenceManager;

import androidx.lifecycle.LifecycleOwner;

import app.offline.ui.OfflinePreferences;

/**
 * Mode picks which callback pair sets up and tears down preferences. 1 uses onCreate and onDestroy, 2
 * uses onStart and onStop, and 3 uses onResume and onPause.
 */
public class ResourceLifecycleBridge implements DefaultLifecycleObserver {
	public ResourceLifecycleBridge(Host host) {
		this.mode = 3;
		this.host = host;
	}

	@Override
	public final void onCreate(LifecycleOwner owner) {
		if (this.mode == 1) {
			this.host.syncPreferences();
		}
	}

	@Override
	public final void onDestroy(LifecycleOwner owner) {
		if (this.mode == 1) {
			Host settingsHost = this.host;
			Context applicationContext = settingsHost.activity.getApplicationContext();
			// Unregistering matches the listener object, so getOfflinePreferences must return the
			// same changeListener instance that was registered for it to be removed.
			PreferenceManager.getDefaultSharedPreferences(applicationContext)
					.unregisterOnSharedPreferenceChangeListener(settingsHost.getOfflinePreferences().changeListener);
		}
	}

	@Override
	public final void onStart(LifecycleOwner owner) {
		if (this.mode == 2) {
			this.host.syncPreferences();
		}
	}

	@Override
	public final void onStop(LifecycleOwner owner) {
		if (this.mode == 2) {
			Host settingsHost = this.host;
			Context applicationContext = settingsHost.activity.getApplicationContext();
			PreferenceManager.getDefaultSharedPreferences(applicationContext)
					.unregisterOnSharedPreferenceChangeListener(settingsHost.getOfflinePreferences().changeListener);
		}
	}

	@Override
	public final void onResume(LifecycleOwner owner) {
		if (this.mode == 3) {
			this.host.syncPreferences();
		}
	}

	@Override
	public final void onPause(LifecycleOwner owner) {
		if (this.mode == 3) {
			Host settingsHost = this.host;
			Context applicationContext = settingsHost.activity.getApplicationContext();
			PreferenceManager.getDefaultSharedPreferences(applicationContext)
					.unregisterOnSharedPreferenceChangeListener(settingsHost.getOfflinePreferences().changeListener);
		}
	}

	public final int mode;
	public final Host host;

	/**
	 * Supplies the context and the preference hooks the bridge calls; activity must be set before
	 * the first closing callback, which dereferences it.
	 */
	public abstract static class Host {
		/** The activity whose lifecycle the bridge follows. */
		public Context activity;

		public abstract void syncPreferences();

		public abstract OfflinePreferences getOfflinePreferences();
	}
}
