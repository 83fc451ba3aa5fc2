package com.melvotro.parser;

import android.content.Context;
import android.util.Log;

import com.melvotro.helper.DMAHttpClient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the body of an API url. It blocks, so it is called from doInBackground.
 */
public class ApiDataParser {

    private final String url;
    private final Context context;

    public ApiDataParser(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    /**
     * The body of a GET of the url, or "" on a status other than 200 or an I/O error.
     */
    public String getData() {
        try {
            HttpResponse response = new DMAHttpClient(context).execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            Log.e(ApiDataParser.class.toString(), "Failed to download file");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
