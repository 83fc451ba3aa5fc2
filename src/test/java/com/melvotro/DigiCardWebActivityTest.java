/*
 * Checks the digital-card web screen: the page it loads, how it fills that page with stored card
 * data, and where the back key leads. The open helper stores a card whose last name holds an
 * apostrophe and passes forceBack through the intent, which decides the back behaviour.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.melvotro.persistence.CardManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DigiCardWebActivityTest extends AppTestCase {

    private DigiCardWebActivity open(boolean forceBack) {
        // The last name O'Neil is chosen so that the apostrophe must be escaped inside the
        // JavaScript string.
        CardManager.getInstance().localData(RuntimeEnvironment.getApplication(), "set",
                "{\"cardNumber\":\"9000100200\",\"cardFirstName\":\"Max\",\"cardLastName\":\"O'Neil\",\"cardChildren\":\"2\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigiCardWebActivity.class).putExtra("forceBack", forceBack);
        return Robolectric.buildActivity(DigiCardWebActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheCardPageAndPersonalizesItWithTheStoredCard() {
        DigiCardWebActivity activity = open(false);
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("http://localhost:18089/pages/card?v=2", shadowOf(webView).getLastLoadedUrl());
        // The test calls onPageFinished by hand on the client, which makes the screen inject its
        // script into the page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:18089/pages/card?v=2");
        // First and last name are joined by a space, and the apostrophe is written as \' so the
        // single-quoted argument stays intact.
        assertEquals("javascript:personalize('9000100200','Max O\\'Neil','2');", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backReturnsToTheMainScreenOnlyAfterARegistration() {
        DigiCardWebActivity registered = open(true);
        registered.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent main = nextStarted(registered);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masking the flags with FLAG_ACTIVITY_CLEAR_TOP checks only that bit, whatever other
        // flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With forceBack false the back key starts no screen.
        DigiCardWebActivity opened = open(false);
        opened.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(nextStarted(opened));
    }
}
