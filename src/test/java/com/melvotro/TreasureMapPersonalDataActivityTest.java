/*
 * Walks the personal-data step through its two required checkboxes. A submit with neither box
 * checked must turn the first box's label red, send no request and start no activity. Ticking that
 * box turns its label black again, and the next submit stops at the second box. Once both boxes
 * are checked, the submit stores the address in the card data and opens the finish screen.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvotro.persistence.CardManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TreasureMapPersonalDataActivityTest extends AppTestCase {

    @Test
    public void sendsOnlyWithBothBoxesCheckedThenStoresTheData() throws Exception {
        TreasureMapPersonalDataActivity activity = Robolectric.buildActivity(TreasureMapPersonalDataActivity.class).setup().get();
        CardForm.fill(activity, "Erika", "Muster", "Ostwall", "7", "44135", "Dortmund");
        // The request count before any submit; each refused submit must leave it unchanged.
        int before = server.requests().size();
        activity.findViewById(R.id.submitStep2).performClick();
        idle();
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.checkAGBlabel)).getCurrentTextColor());
        assertEquals(before, server.requests().size());
        assertNull(nextStarted(activity));

        ((CheckBox) activity.findViewById(R.id.checkAGB)).setChecked(true);
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.checkAGBlabel)).getCurrentTextColor());
        activity.findViewById(R.id.submitStep2).performClick();
        idle();
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.checkPPlabel)).getCurrentTextColor());
        assertEquals(before, server.requests().size());

        ((CheckBox) activity.findViewById(R.id.checkPP)).setChecked(true);
        activity.findViewById(R.id.submitStep2).performClick();
        idle();
        JSONObject card = new JSONObject(CardManager.getInstance().getCardData());
        assertEquals("Ostwall", card.getString("cardStreet"));
        // The form helper fills no children count, so the stored value is expected to be the
        // string "0".
        assertEquals("0", card.getString("cardChildren"));
        assertEquals(DigiCardEditFinishActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
