/*
 * Walks through the first digital-card step, where a customer number and two consent boxes are
 * checked against the server. The open helper enters this step the way the app does, through the
 * chooser started from a plain activity, and submit fills the three inputs, clicks and runs
 * pending work. The tests then read the stored card data, the server's recorded requests and any
 * dialog or started screen.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvotro.persistence.CardManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DigiCardCustomerNumberActivityTest extends AppTestCase {

    /**
     * The chooser picks the screen to start, so the test builds whatever intent it started instead
     * of naming the step class directly.
     */
    private DigiCardCustomerNumberActivity open() {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        DigiCardEditActivityChooser.launchFlavorspecificDigicardActivity(main);
        Intent step1 = nextStarted(main);
        return Robolectric.buildActivity(DigiCardCustomerNumberActivity.class, step1).setup().get();
    }

    /**
     * The click sends the request in the background, and idle lets it finish before the caller
     * asserts.
     */
    private void submit(DigiCardCustomerNumberActivity activity, String number, boolean agb, boolean pp) {
        ((EditText) activity.findViewById(R.id.cardNoStep1)).setText(number);
        ((CheckBox) activity.findViewById(R.id.checkAGB)).setChecked(agb);
        ((CheckBox) activity.findViewById(R.id.checkPP)).setChecked(pp);
        activity.findViewById(R.id.submitStep1).performClick();
        idle();
    }

    @Test
    public void aKnownNumberIsStoredWithItsCardNumberAndLeadsToStep2() throws Exception {
        DigiCardCustomerNumberActivity activity = open();
        // The padded " 100200 " must be trimmed: both the stored customer number and the kdNr in
        // the request read "100200".
        submit(activity, " 100200 ", true, true);
        JSONObject card = new JSONObject(CardManager.getInstance().getCardData());
        assertEquals("100200", card.getString("customerNumber"));
        // The card number is stored beside the customer number, and the next screen is the
        // personal-data step.
        assertEquals("9000100200", card.getString("cardNumber"));
        assertEquals(DigiCardPersonalDataActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The last recorded request is the check call; agb=1 reflects the ticked box, and the
        // device token after it is not compared.
        String request = server.requests().get(server.requests().size() - 1);
        assertTrue(request, request.startsWith("/card/check?app=Melvotrocard_android&kdNr=100200&agb=1&deviceToken="));
    }

    @Test
    public void anUnknownNumberShowsTheServersTextAndStoresNothing() {
        DigiCardCustomerNumberActivity activity = open();
        submit(activity, "999", true, true);
        // The dialog shows the server's own text, and the stored card data stays the empty string.
        assertEquals("Die Kundennummer 999 ist uns nicht bekannt.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", CardManager.getInstance().getCardData());
        assertNull(nextStarted(activity));
    }

    @Test
    public void anEmptyNumberOrAnUncheckedBoxIsMarkedRedAndNothingIsSent() {
        DigiCardCustomerNumberActivity activity = open();
        // The request count taken here must not grow, which shows that no invalid submit reaches
        // the server.
        int before = server.requests().size();
        submit(activity, "", false, false);
        // An empty number turns the hint red, and each unticked box turns its label red.
        assertEquals(Color.RED, ((EditText) activity.findViewById(R.id.cardNoStep1)).getCurrentHintTextColor());
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.checkAGBlabel)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.checkPPlabel)).getCurrentTextColor());
        // Each box is left unticked once, so each check alone must block sending, and no dialog
        // may appear.
        submit(activity, "100200", false, true);
        submit(activity, "100200", true, false);
        assertEquals(before, server.requests().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
