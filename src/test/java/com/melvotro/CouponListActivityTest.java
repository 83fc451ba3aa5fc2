/*
 * Opens the coupon list against the server replacement, checks its two rows and that the list
 * request carried the installation token, then taps a row and expects CouponWebActivity with the
 * coupon page url built from the same token.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CouponListActivityTest extends AppTestCase {

    @Test
    public void listsTheCouponsAndATapOpensTheCouponPageWithTheInstallationToken() {
        CouponListActivity activity = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        // The background work already ran inline; idle delivers its result to the list on the main
        // looper.
        idle();
        ListView list = activity.findViewById(R.id.newsList);
        assertEquals(2, list.getAdapter().getCount());
        TextView teaser = list.getAdapter().getView(1, null, list).findViewById(R.id.teaserText);
        assertEquals("Rabatt auf die Tageskarte im Spa am Phoenixsee.", teaser.getText().toString());

        String token = CouponListActivity.id(activity);
        // The recorded request includes its query, so this checks the exact order token, app, v.
        assertTrue(server.requests().contains("/api/coupons?token=" + token + "&app=ele&v=2"));
        list.performItemClick(null, 1, 1);
        Intent page = nextStarted(activity);
        assertEquals(CouponWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:18089/pages/coupon/2?token=" + token + "&app=ele&v=2&os=android", page.getStringExtra("url"));
    }
}
