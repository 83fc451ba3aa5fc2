/*
 * Checks that the e-mail step of the card flow writes its choices into the stored card data and
 * shows them again on the next visit. The test seeds a card through CardManager's "set" action,
 * ticks the hardware box, types an address and submits. It then reads the card JSON back: the
 * seeded number must survive, plasticcard must follow the box, emailoptin must stay false, and the
 * finish activity must start.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.melvotro.persistence.CardManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TreasureMapEmailActivityTest extends AppTestCase {

    @Test
    public void storesTheChoicesWithTheCardDataAndShowsThemAgain() throws Exception {
        CardManager.getInstance().localData(RuntimeEnvironment.getApplication(), "set", "{\"cardNumber\":\"9000100300\"}");
        TreasureMapEmailActivity activity = Robolectric.buildActivity(TreasureMapEmailActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.hardware)).setChecked(true);
        ((EditText) activity.findViewById(R.id.mail)).setText("erika@example.org");
        activity.findViewById(R.id.submit).performClick();

        JSONObject card = new JSONObject(CardManager.getInstance().getCardData());
        assertEquals("9000100300", card.getString("cardNumber"));
        assertTrue(card.getBoolean("plasticcard"));
        assertFalse(card.getBoolean("emailoptin"));
        assertEquals("erika@example.org", card.getString("email"));
        assertEquals(DigiCardEditFinishActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // A second, freshly built instance can get the box and address only from the stored card
        // data, not from the first activity's views.
        TreasureMapEmailActivity again = Robolectric.buildActivity(TreasureMapEmailActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.hardware)).isChecked());
        assertEquals("erika@example.org", ((EditText) again.findViewById(R.id.mail)).getText().toString());
    }
}
