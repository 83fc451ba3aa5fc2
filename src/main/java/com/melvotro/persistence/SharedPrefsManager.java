package com.melvotro.persistence;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvotro.CardApp;

/**
 * Class that handles loading and saving data in shared preferences
 * 
 */

public class SharedPrefsManager {

	// A key to store the google cloud messaging device registration id
	private static final String KEY_GCM_REG_ID = "key_gcm_device_reg_id";

	private SharedPreferences sharedPreferences;
	private static SharedPrefsManager instance;

	private SharedPrefsManager() {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CardApp.getInstance());
	}

	/**
	 * The lazy creation is synchronized, so only one instance exists, and it is bound to the
	 * application's default preferences.
	 */
	public static synchronized SharedPrefsManager getInstance() {
		if (instance == null) {
			instance = new SharedPrefsManager();
		}
		return instance;
	}

	public String getGCMRegID() {
		// An empty string means no registration id has been stored yet.
		return sharedPreferences.getString(KEY_GCM_REG_ID, "");
	}
	
	public void setGCMRegID(String token) {
		// commit() writes the value synchronously before it returns.
		sharedPreferences.edit().putString(KEY_GCM_REG_ID, token).commit();
	}
}
