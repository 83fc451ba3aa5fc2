/*
 * Checks that CardManager keeps the card data as one string that outlives the manager instance. It
 * also checks that doesCardExist needs valid JSON holding a card number, a first name and a last
 * name.
 */
package com.melvotro.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvotro.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CardManagerTest extends AppTestCase {

    private static String stored(String json) {
        CardManager.getInstance().localData(RuntimeEnvironment.getApplication(), "set", json);
        // Clearing the singleton makes the next getInstance build a new manager, so the value
        // returned is read back from storage, not from memory.
        CardManager.singleton = null;
        return CardManager.getInstance().getCardData();
    }

    @Test
    public void theCardDataIsKeptInItsFile() {
        assertEquals("", CardManager.getInstance().getCardData());
        assertEquals("{\"cardNumber\":\"9000100200\",\"cardLastName\":\"Müller\"}",
                stored("{\"cardNumber\":\"9000100200\",\"cardLastName\":\"Müller\"}"));
        // An action other than "set" gives an empty string.
        assertEquals("", CardManager.getInstance().localData(RuntimeEnvironment.getApplication(), "other", "x"));
    }

    @Test
    public void aCardExistsOnlyWithNumberFirstAndLastName() {
        assertFalse(CardManager.getInstance().doesCardExist());
        stored("{\"cardNumber\":\"9000100200\",\"cardFirstName\":\"Max\"}");
        assertFalse(CardManager.getInstance().doesCardExist());
        // Text that is not JSON must count as no card rather than make doesCardExist throw.
        stored("kein JSON");
        assertFalse(CardManager.getInstance().doesCardExist());
        stored("{\"cardNumber\":\"9000100200\",\"cardFirstName\":\"Max\",\"cardLastName\":\"Muster\"}");
        assertTrue(CardManager.getInstance().doesCardExist());
    }
}
