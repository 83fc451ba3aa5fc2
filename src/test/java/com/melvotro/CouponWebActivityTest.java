/*
 * Drives the coupon web screen under Robolectric and checks how its web client routes each kind of
 * link on the coupon page. The open helper starts the activity on a fixed coupon URL and returns
 * the client that the WebView shadow holds. The follow helper hands a URL to that client, runs
 * pending work and returns whatever was started next, so every test follows the same open, then
 * follow, then assert order.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CouponWebActivityTest extends AppTestCase {

    /**
     * Later assertions build expected URLs by appending "&do=..." to this string, so it must keep
     * its query part.
     */
    private static final String PAGE = "http://localhost:18089/pages/coupon/1?token=t1&app=ele&v=2&os=android";

    /**
     * Set by open and read by follow, so open must run before follow in each test.
     */
    private CouponWebActivity activity;

    /**
     * The page is passed in the "url" extra, and setup runs the activity through its start-up
     * steps so the WebView exists before its client is read.
     */
    private WebViewClient open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponWebActivity.class).putExtra("url", PAGE);
        activity = Robolectric.buildActivity(CouponWebActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * The assertTrue checks that the client claims the URL itself, so the WebView never loads it;
     * idle then lets posted work run before the started intent is read.
     */
    private Intent follow(WebViewClient client, String url) {
        assertTrue(client.shouldOverrideUrlLoading((WebView) activity.findViewById(R.id.webView), url));
        idle();
        return nextStarted(activity);
    }

    @Test
    public void handlesEachKindOfLinkOnTheCouponPage() {
        WebViewClient client = open();
        // Without a network change, the first load is the page URL exactly as passed in.
        assertEquals(PAGE, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        // A tel: link becomes a dial intent, and a cardapp: command becomes the page URL with the
        // command appended as "&do=showCoupon".
        assertEquals(Intent.ACTION_DIAL, follow(client, "tel:02311234567").getAction());
        assertEquals(PAGE + "&do=showCoupon", follow(client, "cardapp:showCoupon").getStringExtra("url"));

        // The expected id 103, the address and the url with "v=2&app=ele" do not appear in the
        // link, which only carries AngebotId=9, so these extras are not copied from it.
        Intent offer = follow(client, "http://www.eportal.example/index.php?AngebotId=9");
        assertEquals(AngebotDetailActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("103", offer.getStringExtra("angebotId"));
        assertEquals("http://localhost:18089/pages/angebot/103?v=2&app=ele", offer.getStringExtra("url"));
        assertEquals("Leonie-Reygers-Terrasse 2", offer.getStringExtra("angebotAddress"));

        // A foreign URL, space included, reaches the external web screen unchanged.
        Intent outside = follow(client, "https://www.example.org/a b");
        assertEquals(ExternWebActivity.class.getName(), outside.getComponent().getClassName());
        assertEquals("https://www.example.org/a b", outside.getStringExtra("url"));

        // A repeated AngebotId parameter still leads to the detail screen, and the count of
        // showing dialogs before and after must match, so no error dialog appears.
        long showing = showingDialogs();
        assertEquals(AngebotDetailActivity.class.getName(), follow(client, "http://www.eportal.example/index.php?AngebotId=7&AngebotId=9").getComponent().getClassName());
        assertEquals(showing, showingDialogs());
    }

    @Test
    public void theActivationPromptActivatesOnlyOnItsOkButton() {
        WebViewClient client = open();
        // The payload after "###" is percent-encoded JSON here and plain JSON in the second call,
        // so both forms must be read; the prompt itself starts nothing.
        assertNull(follow(client, "cardapp:promptCouponActivation###%7B%22alertTitle%22%3A%22Einl%C3%B6sen%3F%22%2C"
                + "%22alertMessage%22%3A%22Nur%20einmal.%22%2C%22cancelButton%22%3A%22Abbrechen%22%2C%22okButton%22%3A%22Einl%C3%B6sen%22%7D"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nur einmal.", shadowOf(prompt).getMessage().toString());
        // The prompt puts the cancel label on its positive button, so clicking that button must
        // start nothing.
        assertEquals("Abbrechen", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(nextStarted(activity));

        follow(client, "cardapp:promptCouponActivation###{\"alertTitle\":\"T\",\"alertMessage\":\"M\",\"cancelButton\":\"Nein\",\"okButton\":\"Ja\"}");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The ok label sits on the negative button, and only that click appends
        // "&do=activateCoupon" to the page URL.
        assertEquals("Ja", again.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(PAGE + "&do=activateCoupon", nextStarted(activity).getStringExtra("url"));
    }

    @Test
    public void offlineItAsksToRetryAndLoadsOnceOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored once setActiveNetworkInfo(null)
        // has made the device look offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_content_connection), shadowOf(offline).getMessage().toString());
        // While offline the dialog appears and no URL is loaded at all.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        // Connectivity is restored before the retry button is clicked, so the retry finds a
        // network and loads the page once.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PAGE, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
