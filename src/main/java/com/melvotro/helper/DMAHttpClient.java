package com.melvotro.helper;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client every request of the app goes through.
 */
public class DMAHttpClient extends DefaultHttpClient {

    public DMAHttpClient(Context context) {
        super();
    }
}
