/*
 * Shows a list of coupons that is fetched again from a remote API every time the activity resumes.
 * A background task requests the list URL with a per-installation token, parses the JSON "items"
 * array into NewsItem rows and binds them to the ListView through NewsItemAdapter. Tapping a row
 * opens CouponWebActivity with the row's link plus the same token and fixed app, version and os
 * parameters. The token is a random UUID. It is written once to a file in the app's private files
 * directory and cached in a static field for the rest of the process.
 */
package com.melvotro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvotro.adapters.NewsItemAdapter;
import com.melvotro.models.NewsItem;
import com.melvotro.parser.ApiDataParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListActivity extends BaseActivity {
	
    /**
     * Shared by the task's onPreExecute, which shows it, and onPostExecute, which dismisses it.
     */
    private ProgressDialog progressBar;  
    
    private NewsItemAdapter newsAdapter;
	/**
	 * True only between the task's onPreExecute and onPostExecute.
	 */
	public boolean loadingMore;
	/**
	 * Replaced by loadCoupons on every call, and the click listener and the task both read
	 * whichever list is current.
	 */
	private ArrayList<NewsItem> newsData;
	private ListView newsList;
	private Context mContext;
	private String LOGNAME = "CouponListActivity";
	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * Caches the installation id for the process lifetime and stays null until id() succeeds once.
	 */
	private static String sID = null;
			
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons);

		// News Data
        newsList = (ListView) findViewById(R.id.newsList);
        mContext = getApplicationContext();
    }
    
    //lets refresh the view
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOGNAME, "onResume");
        // Runs on every resume, so returning from a coupon page refetches the data and rebuilds
        // the list from empty.
        loadCoupons();    
    }
        
    public void loadCoupons() {
    
		// fetch data

     	newsData = new ArrayList<NewsItem>();
		// An empty adapter is bound first so that rows from an earlier load are not shown while
		// the new fetch runs.
		newsAdapter = new NewsItemAdapter(this, newsData);
		newsList.setAdapter(newsAdapter);
		// An AsyncTask can be executed only once, so each load creates a new one.
		getCouponsTask newsDataTask = new getCouponsTask();
		newsDataTask.execute();
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
									
				Intent newsIntent = new Intent(CouponListActivity.this, CouponWebActivity.class);
				// Position indexes newsData, which is the same list later handed to the final
				// adapter. A link such as "…/c1" becomes "…/c1?token=<id>&app=ele&v=2&os=android".
				newsIntent.putExtra("url", newsData.get(position).getLink()+"?token="+id(mContext)+"&app=ele&v=2&os=android");
				startActivity(newsIntent);					
			}
		});
        
    }
 

	/**
	 * Synchronized because it is called from both the UI thread and the task's worker thread, so
	 * the file is created at most once. Any I/O error is rethrown as a RuntimeException and sID
	 * stays null, so the next call tries again.
	 */
	public static synchronized String id(Context context) {
	    if (sID == null) {  
	        File installation = new File(context.getFilesDir(), INSTALLATION);
	        try {
	            if (!installation.exists())
	                writeInstallationFile(installation);
	            sID = readInstallationFile(installation);
	        } catch (Exception e) {
	            throw new RuntimeException(e);
	        }
	    }
	    return sID;
	}
	private static String readInstallationFile(File installation) throws IOException {
	    RandomAccessFile f = new RandomAccessFile(installation, "r");
	    // Reads the whole file, which holds the 36-character UUID text.
	    byte[] bytes = new byte[(int) f.length()];
	    f.readFully(bytes);
	    f.close();
	    // Decodes with the platform default charset, the same one getBytes uses when the file is
	    // written.
	    return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
	    FileOutputStream out = new FileOutputStream(installation);
	    String id = UUID.randomUUID().toString();
	    out.write(id.getBytes());
	    out.close();
	}
    
	
	/**
	 * Fetch-and-parse cycle for the coupon list; needs a fresh instance per run.
	 */
	private class getCouponsTask extends AsyncTask<String, Void, String> {
	 
		// can use ui thread here
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
	        Log.i(LOGNAME, "start onPreExecute");
	        
	        // show progress dialog
			progressBar = ProgressDialog.show(CouponListActivity.this, null, getString(R.string.progress_dialog_loading));
			progressBar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			// mark as loading
			loadingMore = true;
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected String doInBackground(final String... args) {
			// Runs off the UI thread. On the very first launch, id() may create the installation
			// file here.
			String strMySearch = getString(R.string.coupons_list_url)+"?token="+id(mContext)+"&app=ele&v=2";
			
			ApiDataParser parser = new ApiDataParser( strMySearch, getBaseContext());

			Log.i(LOGNAME, "start doInBackground");
			// Returns the raw response body. All JSON parsing happens on the UI thread in
			// onPostExecute.
			return parser.getData();
		}

		@Override
		protected void onPostExecute(String strJson) {
			
			// hide progress dialog
			if( progressBar.isShowing() ) {
				progressBar.dismiss();
			}
			loadingMore = false;

	        Log.i(LOGNAME, "start onPostExecute");
			
			try {
				// If the body is not a JSON object, lacks "items", or an entry lacks one of the
				// four keys, the JSONException is caught. Entries added before the failure stay in
				// the list.
				JSONObject jsonNewsData = new JSONObject(strJson);
				JSONArray newsArray = jsonNewsData.getJSONArray("items");        
				
	        Log.i(LOGNAME,""+newsArray.length());
	        
				for( int i = 0; i<newsArray.length(); i++ ) {
					JSONObject newsEntry = newsArray.getJSONObject(i);
					NewsItem newsItem = new NewsItem();
					// a coupon shows as a news row: title, teaser and image
					newsItem.setType("news");
					
					newsItem.setTitle(newsEntry.getString("title"));
					newsItem.setDescription(newsEntry.getString("teaser"));
					newsItem.setLink(newsEntry.getString("link"));
					newsItem.setThumbnailUrl(newsEntry.getString("image"));
					newsData.add(newsItem);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	        Log.i(LOGNAME, String.valueOf(newsData));

			// Binding a new adapter over the same list refreshes the ListView with the appended
			// rows.
			newsAdapter = new NewsItemAdapter(mContext, newsData);
			newsList.setAdapter(newsAdapter);

		}
 
	}
	
	
}
