/*
 * Runs the registration service twice. The first run must store a 32-character push token and send
 * it to the server; the second must keep the same token.
 */
package com.melvotro.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvotro.AppTestCase;
import com.melvotro.persistence.SharedPrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationIntentServiceTest extends AppTestCase {

    @Test
    public void sendsThePushTokenToTheServerAndKeepsIt() {
        // handleIntent calls onHandleIntent directly on the test thread, so the stored token can
        // be read right after.
        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        String token = SharedPrefsManager.getInstance().getGCMRegID();
        assertEquals(32, token.length());
        assertTrue(server.pushTokens().contains(token));

        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        assertEquals(token, SharedPrefsManager.getInstance().getGCMRegID());
    }
}
