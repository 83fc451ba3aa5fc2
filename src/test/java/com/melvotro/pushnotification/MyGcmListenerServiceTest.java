/*
 * Checks the two ways a push message reaches the user, chosen by whether the main screen is in
 * front. push builds MyGcmListenerService with the message in its start intent and runs one start
 * command. While MainActivity is resumed, the message must open
 * TransparentNotificationButtonActivity, which shows the text and finishes on its dismiss button.
 * Once MainActivity is paused, no activity may start. Instead a notification must carry the text,
 * and its tap intent must open MainActivity with the message.
 */
package com.melvotro.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.melvotro.AppTestCase;
import com.melvotro.MainActivity;
import com.melvotro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MyGcmListenerServiceTest extends AppTestCase {

    /** Delivers a push message as the push service starts the listener. */
    private static void push(String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class)
                .putExtra("from", "480417153018").putExtra("message", message);
        // create then startCommand runs onStartCommand at once, so what the message causes can be
        // checked as soon as push returns.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void inFrontAMessageOpensThePopupElseANotificationForTheMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Clears what the main screen's setup started, so the next intent read is the one the push
        // caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        push("Heute Sommerfest");
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransparentNotificationButtonActivity.class.getName(), popup.getComponent().getClassName());
        TransparentNotificationButtonActivity shown = Robolectric.buildActivity(TransparentNotificationButtonActivity.class, popup).setup().get();
        assertEquals("Heute Sommerfest", ((TextView) shown.findViewById(R.id.display_pn_tvw)).getText().toString());
        shown.findViewById(R.id.dismiss_pn_btn).performClick();
        assertTrue(shown.isFinishing());

        // Pausing MainActivity is the only change between the two pushes, so it is what must
        // switch the listener from popup to notification.
        main.pause();
        push("Morgen Kino");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification finds a notification by the id it was posted with.
        Notification notification = shadowOf(notifications).getNotification(123);
        assertEquals("Morgen Kino", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Morgen Kino", tap.getStringExtra("message"));
    }
}
