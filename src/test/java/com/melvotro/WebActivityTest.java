/*
 * Tests how the in-app web screen loads its page, routes taps on links, handles the back key and
 * reacts when offline. open starts WebActivity with the url extra. follow plays a link tap through
 * the WebView's client and returns the activity that tap started. Phone links become a dial
 * intent, and offer links on the portal host open the offer detail using data fetched from the
 * server. Other hosts pass through ExternWebActivity to the browser.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebActivityTest extends AppTestCase {

    private static final String PAGE = "http://localhost:18089/pages/news/1";

    private static WebActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", PAGE);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static Intent follow(WebActivity activity, String url) {
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the client handles the link itself and the WebView does not load it; idle
        // runs pending work so that the intent the tap starts can be read next.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        idle();
        return nextStarted(activity);
    }

    @Test
    public void loadsThePageAndSendsEachLinkWhereItBelongs() {
        WebActivity activity = open();
        assertEquals(PAGE, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        Intent dial = follow(activity, "tel:02311234567");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02311234567", dial.getDataString());

        Intent offer = follow(activity, "http://www.eportal.example/index.php?AngebotId=7");
        assertEquals(AngebotDetailActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("Kletterhalle Nordwand", offer.getStringExtra("angebotTitle"));
        assertEquals("1", offer.getStringExtra("angebotSharing"));
        // The link carries only the id, so the title and sharing flag checked above must come from
        // this lookup: one result by old id 7 within 150 km, with the strasse and fb_like fields.
        assertTrue(server.requests().contains("/api/results/150?limit=150&searchmore[angebot_old_id]=7&fields[]=strasse&fields[]=fb_like"));

        Intent outside = follow(activity, "https://www.example.org/");
        assertEquals(ExternWebActivity.class.getName(), outside.getComponent().getClassName());
        // ExternWebActivity must hand the URL on as a VIEW intent and finish itself right away.
        ExternWebActivity extern = Robolectric.buildActivity(ExternWebActivity.class, outside).setup().get();
        Intent browser = nextStarted(extern);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/", browser.getDataString());
        assertTrue(extern.isFinishing());

        // A link naming AngebotId twice must still open the offer detail, and the number of
        // showing dialogs must be the same before and after.
        long showing = showingDialogs();
        assertEquals(AngebotDetailActivity.class.getName(), follow(activity, "http://www.eportal.example/index.php?AngebotId=7&AngebotId=9").getComponent().getClassName());
        assertEquals(showing, showingDialogs());
    }

    @Test
    public void backWalksThePageHistoryThenCloses() {
        WebActivity activity = open();
        WebView webView = activity.findViewById(R.id.webView);
        // Two history entries give the first back press a page to return to.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory("http://localhost:18089/pages/news/2");
        // The first press must call goBack and keep the activity open; the second, with no earlier
        // page left, must finish it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineTheConnectionDialogQuits() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the activity is built, so the
        // WebView must load nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebActivity activity = open();
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is not cancelable, so the user has to pick a button; the negative one must
        // finish the activity.
        assertFalse(shadowOf(offline).isCancelable());
        offline.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
