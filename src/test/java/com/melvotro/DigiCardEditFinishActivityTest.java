/*
 * Covers the last digital-card step, which shows the stored personal data, sends it and opens the
 * card. The open helper writes card JSON into local storage before building the activity, since
 * the screen reads its fields from there on start. After a submit click and idle, the tests
 * compare the server's stored cards, the local card data and the next started screen.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.melvotro.persistence.CardManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DigiCardEditFinishActivityTest extends AppTestCase {

    /**
     * A bare field list without braces, so tests can wrap it with or without a leading cardNumber.
     */
    private static final String PERSON = "\"cardFirstName\":\"Max\",\"cardLastName\":\"Muster\",\"cardStreet\":\"Markt\","
            + "\"cardStreetNo\":\"1\",\"cardZipcode\":\"44137\",\"cardCity\":\"Dortmund\",\"cardChildren\":\"2\"";

    private DigiCardEditFinishActivity open(String cardData) {
        CardManager.getInstance().localData(RuntimeEnvironment.getApplication(), "set", cardData);
        return Robolectric.buildActivity(DigiCardEditFinishActivity.class).setup().get();
    }

    private static String text(DigiCardEditFinishActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredDataSubmitsTheCardAndOpensIt() {
        DigiCardEditFinishActivity activity = open("{\"cardNumber\":\"9000100200\"," + PERSON + "}");
        // Name, street, city and the children count are each shown joined into one line, for
        // example "Markt" and "1" become "Markt 1".
        assertEquals("Max Muster", text(activity, R.id.nameStep3));
        assertEquals("Markt 1", text(activity, R.id.addStep3));
        assertEquals("44137 Dortmund", text(activity, R.id.cityStep3));
        assertEquals("Anzahl Kinder: 2", text(activity, R.id.childrenStep3));
        assertEquals("Karten-/Kundennummer: 9000100200", text(activity, R.id.cardStep3));

        activity.findViewById(R.id.submitStep3).performClick();
        idle();
        // The server keeps cards by card number, so the known number 9000100200 finds the sent
        // last name.
        assertEquals("Muster", server.cards().get("9000100200").optString("lastName"));
        Intent card = nextStarted(activity);
        assertEquals(DigiCardWebActivity.class.getName(), card.getComponent().getClassName());
        // forceBack is set to true for the card screen started after a registration.
        assertTrue(card.getBooleanExtra("forceBack", false));
    }

    @Test
    public void withoutACardNumberTheNewOneFromTheServerIsStored() throws Exception {
        // Without a cardNumber in storage the server assigns one; the test only expects it to
        // start with "91".
        DigiCardEditFinishActivity activity = open("{" + PERSON + "}");
        activity.findViewById(R.id.submitStep3).performClick();
        idle();
        String number = new JSONObject(CardManager.getInstance().getCardData()).getString("cardNumber");
        // The new number is written back into local storage, and the server holds the card under
        // that same number.
        assertTrue(number, number.startsWith("91"));
        assertEquals("Max", server.cards().get(number).optString("firstName"));
        assertTrue(CardManager.getInstance().doesCardExist());
    }

    @Test
    public void cancelGoesBackToStep1() {
        DigiCardEditFinishActivity activity = open("{" + PERSON + "}");
        activity.findViewById(R.id.cancelStep3).performClick();
        // Cancel leads to the customer-number step and sends nothing.
        assertEquals(DigiCardCustomerNumberActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
