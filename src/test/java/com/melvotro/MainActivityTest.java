/*
 * Exercises the main screen: its news list, the screen each row opens, the push registration start
 * and the push message dialog. The start helper builds the activity and then runs pending work so
 * the feed loaded at start-up is in the list before assertions. Rows are read through the
 * adapter's own getView, and clicks go through performItemClick, with the started intent read
 * afterwards.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotro.persistence.CardManager;
import com.melvotro.persistence.SharedPrefsManager;
import com.melvotro.pushnotification.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestCase {

    /**
     * A null intent starts the screen as if launched without extras.
     */
    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheNewsFeedAndATapOpensWhatTheRowIs() {
        MainActivity activity = start(null);
        ListView list = activity.findViewById(R.id.newsList);
        // The feed yields five rows: a headline first, news below it, the card row at 3 and the
        // coupons row at 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Aktuelles", text(list.getAdapter().getView(0, null, list), R.id.titleText));
        View news = list.getAdapter().getView(1, null, list);
        assertEquals("Neue Kletterhalle eröffnet", text(news, R.id.titleText));
        assertEquals("Die Nordwand am Hafen hat jetzt 40 neue Routen.", text(news, R.id.teaserText));

        // A headline row opens nothing, a news row opens its page in the web screen, and the
        // coupons row opens the coupon list.
        list.performItemClick(null, 0, 0);
        assertNull(nextStarted(activity));
        list.performItemClick(null, 1, 1);
        Intent page = nextStarted(activity);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:18089/pages/news/1", page.getStringExtra("url"));
        list.performItemClick(null, 4, 4);
        assertEquals(CouponListActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        activity.findViewById(R.id.searchField).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void theCardRowOpensTheRegistrationWithoutACardAndTheCardWithOne() {
        MainActivity activity = start(null);
        ListView list = activity.findViewById(R.id.newsList);
        // Without a stored card, the card row leads to registration.
        list.performItemClick(null, 3, 3);
        assertEquals(DigiCardCustomerNumberActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // The card is stored after the list is built, so the check happens at click time, and the
        // same row now opens the card.
        CardManager.getInstance().localData(activity, "set",
                "{\"cardNumber\":\"9000100200\",\"cardFirstName\":\"Max\",\"cardLastName\":\"Muster\"}");
        list.performItemClick(null, 3, 3);
        assertEquals(DigiCardWebActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void startsThePushRegistrationOnlyWhileNoTokenIsKept() {
        start(null);
        // The first start, with no token stored, must start the registration service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());

        // Once a token is kept, a second start starts no service.
        SharedPrefsManager.getInstance().setGCMRegID("token");
        start(null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void showsThePushMessageItWasOpenedWith() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("message", "Heute Sommerfest"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Heute Sommerfest", shadowOf(dialog).getMessage().toString());
        // The push message dialog hides its negative button, leaving one button to close it.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
