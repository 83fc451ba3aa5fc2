/*
 * Tests the personal-data step of the digital card, where name, address and children are sent with
 * the stored card number. The open helper stores a card holding only a number, and CardForm.fill
 * types the six text fields before the submit click. Results are read from local card data, the
 * server's recorded requests, dialogs and the next started screen.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;

import com.melvotro.persistence.CardManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DigiCardPersonalDataActivityTest extends AppTestCase {

    private DigiCardPersonalDataActivity open() {
        // Storing only a card number lets the tests show that the number survives in the data
        // written later and appears as kdNr in the request.
        CardManager.getInstance().localData(RuntimeEnvironment.getApplication(), "set", "{\"cardNumber\":\"9000100200\"}");
        return Robolectric.buildActivity(DigiCardPersonalDataActivity.class).setup().get();
    }

    @Test
    public void acceptedDataIsStoredWithTheChosenChildrenAndLeadsToStep3() throws Exception {
        DigiCardPersonalDataActivity activity = open();
        CardForm.fill(activity, "Jörg", "Muster", "Hafenstraße", "12", "44147", "Dortmund");
        // The children button opens a list dialog; picking item 2 sets both the button text and
        // the stored "2".
        activity.findViewById(R.id.childBtnStep2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Anzahl Kinder: 2", ((Button) activity.findViewById(R.id.childBtnStep2)).getText().toString());
        activity.findViewById(R.id.submitStep2).performClick();
        idle();

        JSONObject card = new JSONObject(CardManager.getInstance().getCardData());
        assertEquals("Jörg", card.getString("cardFirstName"));
        assertEquals("44147", card.getString("cardZipcode"));
        assertEquals("2", card.getString("cardChildren"));
        assertEquals("9000100200", card.getString("cardNumber"));
        assertEquals(DigiCardEditFinishActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        String request = server.requests().get(server.requests().size() - 1);
        // The request is percent-encoded as UTF-8, so "Jörg" must arrive as J%C3%B6rg; kdNr is the
        // stored card number.
        assertTrue(request, request.contains("&kdNr=9000100200&") && request.contains("&firstName=J%C3%B6rg&") && request.contains("&children=2"));
    }

    @Test
    public void theServersRefusalIsShownAndNothingIsStored() {
        DigiCardPersonalDataActivity activity = open();
        // A four-digit zip code "4414" is sent, and the server's refusal text is shown as the
        // dialog message.
        CardForm.fill(activity, "Max", "Muster", "Markt", "1", "4414", "Dortmund");
        activity.findViewById(R.id.submitStep2).performClick();
        idle();
        assertEquals("Die Postleitzahl muss fünf Ziffern haben.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a refusal the stored data must still be exactly the seeded JSON, with no personal
        // fields added.
        assertEquals("{\"cardNumber\":\"9000100200\"}", CardManager.getInstance().getCardData());
        assertNull(nextStarted(activity));
    }

    @Test
    public void aFailedRequestAsksToCheckTheConnection() throws Exception {
        DigiCardPersonalDataActivity activity = open();
        // readJSON's answer when the server cannot be reached or refuses the request
        postExecute(activity, "com.melvotro.DigiCardPersonalDataActivity$PerformSearchTask", "");
        assertEquals(activity.getString(R.string.dialog_content_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(nextStarted(activity));
    }

    @Test
    public void anEmptyFieldIsMarkedRedAndNothingIsSent() {
        DigiCardPersonalDataActivity activity = open();
        // The request count is noted first; an empty street must turn its hint red and leave the
        // count unchanged.
        int before = server.requests().size();
        CardForm.fill(activity, "Max", "Muster", "", "1", "44147", "Dortmund");
        activity.findViewById(R.id.submitStep2).performClick();
        idle();
        assertEquals(Color.RED, ((EditText) activity.findViewById(R.id.streetStep2)).getCurrentHintTextColor());
        assertEquals(before, server.requests().size());
    }
}
