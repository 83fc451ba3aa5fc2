/*
 * Runs an HTTP GET on a background AsyncTask and then blocks the calling thread with get() until
 * the body arrives, so each call behaves synchronously. An optional progress dialog is shown
 * before the task starts and dismissed in onPostExecute, where an optional listener is also
 * notified. The body is read line by line with the line breaks dropped. A non-200 status gives an
 * empty string, and an IOException gives whatever was read before it.
 */
package com.melvotro.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melvotro.DigiCardEditFinishActivity;
import com.melvotro.OnPostHTTPRequestListener;
import com.melvotro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A httpRequest class
 * 
 */
public class HttpRequest {

	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Set only by the listener overload and never cleared, so later calls on the same instance
	 * notify it as well.
	 */
	private OnPostHTTPRequestListener onPostHTTPRequestListener;
			
	public String performRequest(Context context, String link, boolean showProgress) throws ExecutionException, InterruptedException {
		Log.i("HttpRequest", "URL: "+link);
		this.context = context;
		if(showProgress){
			// An indeterminate, cancelable dialog whose title and message both use the same
			// loading string.
			progressDialog = ProgressDialog.show(
					context,
					context.getResources().getString(
							R.string.progress_dialog_loading),
					context.getResources().getString(
							R.string.progress_dialog_loading), true, true);
		}

		PerformRequestTask bgTask = new PerformRequestTask();
		// get() waits for doInBackground, so the caller's thread is held until the request
		// finishes; it throws if the wait is interrupted or the task fails.
		return bgTask.execute(link).get();
	}
	
	public String performRequest(Context context, String link, boolean showProgress,OnPostHTTPRequestListener onPostHTTPRequestListener) throws ExecutionException, InterruptedException{
		// Stored before delegating so that onPostExecute can find it when the task completes.
		this.onPostHTTPRequestListener = onPostHTTPRequestListener;
		return performRequest(context, link, showProgress);
	}
	
	private class PerformRequestTask extends AsyncTask<String, Void, String> {

    	@Override
    	protected String doInBackground(String... link) {
    		// Only the first URL passed to execute is used.
    		return readJSON(link[0]);
    	}

    	@Override
    	protected void onPostExecute(String result) {
            // The null check covers calls with showProgress false, and clearing the field prevents
            // the same dialog from being dismissed twice.
            if(progressDialog != null){
    		    progressDialog.dismiss();
                progressDialog = null;
            }
            if(null != onPostHTTPRequestListener){
            	onPostHTTPRequestListener.onPostExecute();
            }
    	}
    }
	
	private String readJSON(String url) {
		StringBuilder builder = new StringBuilder();
		// Built with the context saved by performRequest, so readJSON relies on that field having
		// been set first.
		DefaultHttpClient client = new DMAHttpClient(context);
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			Log.e(HttpRequest.class.toString(),""+statusCode);
			// Only status 200 reads the body; any other code leaves the builder empty.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine strips line terminators, so a multi-line response is joined without
					// separators.
					builder.append(line);
				}
			} else {
				Log.e(DigiCardEditFinishActivity.class.toString(),
						"Failed to download file");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The catch does not return, so the shutdown runs after both success and IOException.
		client.getConnectionManager().shutdown();
		Log.d(DigiCardEditFinishActivity.class.toString(),
				"Http Response" + builder.toString());
		return builder.toString();
	}

	
}
