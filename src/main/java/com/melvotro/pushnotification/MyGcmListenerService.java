/*
 * Receives push messages and shows each one as a popup activity when the app is in the foreground,
 * or as a system notification that opens the main activity otherwise. The text comes from the
 * payload's message extra, and the title is fixed.
 */
package com.melvotro.pushnotification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melvotro.CardApp;
import com.melvotro.MainActivity;
import com.melvotro.R;
import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

	String message;
	String title;
	private Activity currentActivity;

	public String getMessage() {
		// An empty message falls back to a fixed default text; onMessageReceived assigns message
		// before calling this.
		return message.isEmpty() ? "Neue Nachricht" : message;
	}

	@Override
	public void onMessageReceived(String from, Bundle data) {

		// Bundle.getString with a default value exists only from API 12, so older devices show a
		// fixed text instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			message = data.getString("message", "Neuigkeiten"); // TODO define
																// alias instead
																// of
																// 'message'
		} else {
			message = "News";
		}

		title = "Neuigkeiten"; // TODO -> parse form string or hard code own
								// message

		if (Foreground.get().isForeground()) {
			Intent inte = new Intent(this, TransparentNotificationButtonActivity.class);
			inte.putExtra("message", getMessage());

			// Needed because a service has no activity task of its own to start the popup into.
			inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(inte);

			Log.d("GCM", "app in Foreground");
		} else {

			showNotification(title, message);
			Log.d("GCM", "app in Background");
		}
	}

	private void showNotification(String title, String text) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon).setContentTitle(title)
				.setContentText(text).setAutoCancel(true);

		Intent resultIntent = new Intent(CardApp.getInstance(), MainActivity.class);

		resultIntent.putExtra("message", message);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with the latest message.
		@SuppressWarnings("deprecation")
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				CardApp.getInstance(), 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed id makes each new notification replace the previous one instead of stacking.
		int mNotificationId = 123;
		// Builds the notification and issues it.
		mNotificationManager.notify(mNotificationId, mBuilder.build());
	}

}
