/*
 * Fetches the GCM registration token on the IntentService worker thread, sends it to the server by
 * appending it to the configured registration URL, and then stores it in shared preferences.
 */
package com.melvotro.pushnotification;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.melvotro.CardApp;
import com.melvotro.R;
import com.melvotro.helper.HttpRequest;
import com.melvotro.persistence.SharedPrefsManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		InstanceID instanceID = InstanceID.getInstance(this);
		String token = null;
		// If getToken throws, token stays null, and the token stored earlier is kept.
		try {
			token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			Log.d("GCM Token", token);
    		// HttpRequest waits for the response here, but only this worker thread is held, not
    		// the main thread.
    		sendTokenToServer(token);
		} catch (IOException e) {
			e.printStackTrace();
		}
		//persist Token in SharedPrefs
		if (token != null) {
			SharedPrefsManager.getInstance().setGCMRegID(token);
		}
	}
	
	private void sendTokenToServer(String token) {
		String url = CardApp.getInstance().getString(R.string.api_register_gcm_url);
		// The token is appended as is, so the configured URL must end exactly where the token
		// belongs.
		url += token;
		try {
			// The response body is discarded and any exception is only printed, so a failed upload
			// does not stop the token from being stored.
			new HttpRequest().performRequest(CardApp.getInstance(), url, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
