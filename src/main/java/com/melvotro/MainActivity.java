/*
 * Shows the start screen: a search field that opens SearchActivity, and a list filled by a
 * background download of the news list URL. getNewsTask shows a progress dialog in onPreExecute,
 * fetches the body in doInBackground, and in onPostExecute dismisses the dialog, parses the
 * "items" array into NewsItem rows appended to newsData and notifies newsAdapter, which shares
 * that same list. A row tap branches on the item's type id. onCreate also starts push registration
 * when the flavour uses GCM and no registration id is stored yet.
 */
package com.melvotro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.melvotro.adapters.NewsItemAdapter;
import com.melvotro.flavors.FlavorspecificConstants;
import com.melvotro.models.NewsItem;
import com.melvotro.parser.ApiDataParser;
import com.melvotro.persistence.CardManager;
import com.melvotro.persistence.SharedPrefsManager;
import com.melvotro.pushnotification.RegistrationIntentService;

import java.util.ArrayList;

import manager.AlertManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: the news feed with headline, news, digital card and coupons, and the search field.
 * A push message that opened it through its notification is shown in a dialog.
 */
public class MainActivity extends BaseActivity {

	/**
	 * Set in onPreExecute and read in onPostExecute, so the task must be started through execute
	 * for the dialog to exist when the result arrives.
	 */
	private ProgressDialog progressBar;

	private NewsItemAdapter newsAdapter;
	/**
	 * The same list instance is handed to newsAdapter, so appending to it and then calling
	 * notifyDataSetChanged is how rows appear; assigning a new list here would leave the adapter
	 * showing the old one.
	 */
	private ArrayList<NewsItem> newsData;
	private ListView newsList;
	private String LOGNAME = "MainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		EditText searchField = (EditText) findViewById(R.id.searchField);
		searchField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SearchActivity.class));
			}
		});

		newsList = (ListView) findViewById(R.id.newsList);
		newsData = new ArrayList<NewsItem>();
		newsAdapter = new NewsItemAdapter(this, newsData);
		newsList.setAdapter(newsAdapter);
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes newsData, the list the adapter was built on.
				NewsItem item = newsData.get(position);
				// 0 headline, 1 news, 2 digital card, 3 coupons
				switch (item.getTypeId()) {
					// Only types 1 to 3 act; a headline (0) or any other id reaches default and
					// the tap does nothing.
					case 1:
						Intent newsIntent = new Intent(MainActivity.this, WebActivity.class);
						newsIntent.putExtra("url", item.getLink());
						startActivity(newsIntent);
						break;
					case 2:
						// With a stored card its page opens; without one the flavour-specific
						// editor starts so a card can be created first.
						if (CardManager.getInstance().doesCardExist()) {
							startActivity(new Intent(MainActivity.this, DigiCardWebActivity.class));
						} else {
							DigiCardEditActivityChooser.launchFlavorspecificDigicardActivity(MainActivity.this);
						}
						break;
					case 3:
						startActivity(new Intent(MainActivity.this, CouponListActivity.class));
						break;
					default:
						break;
				}
			}
		});

		// Started after the adapter is set, so onPostExecute always finds newsAdapter ready.
		new getNewsTask().execute();

		// Both conditions must hold, so once a registration id is saved later starts skip the
		// service.
		if (FlavorspecificConstants.USES_GCM && SharedPrefsManager.getInstance().getGCMRegID().isEmpty()) {
			startService(new Intent(this, RegistrationIntentService.class));
		}

		// set by MyGcmListenerService on the notification's intent
		String message = getIntent().getStringExtra("message");
		if (message != null) {
			AlertManager.showExecutionDialog(message, this, getString(R.string.push_title), R.drawable.icon, null, false);
		}
	}

	private class getNewsTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressBar = ProgressDialog.show(MainActivity.this, null, getString(R.string.progress_dialog_loading));
			// Clearing FLAG_DIM_BEHIND keeps the screen behind the loading dialog undimmed.
			progressBar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		@Override
		protected String doInBackground(String... args) {
			// getData yields "" on a non-200 status or an I/O error, which the parse below turns
			// into a caught JSONException.
			return new ApiDataParser(getString(R.string.news_list_url), getBaseContext()).getData();
		}

		@Override
		protected void onPostExecute(String strJson) {
			if (progressBar.isShowing()) {
				progressBar.dismiss();
			}
			try {
				// Each entry is added as soon as it is built, so a bad entry keeps the ones before
				// it: with a missing "title" in the third entry, the first two stay and the rest
				// are skipped.
				JSONArray newsArray = new JSONObject(strJson).getJSONArray("items");
				for (int i = 0; i < newsArray.length(); i++) {
					JSONObject newsEntry = newsArray.getJSONObject(i);
					NewsItem newsItem = new NewsItem();
					// "type" and "title" are required, getString throws without them; teaser and
					// link default to "" through optString and the image to null.
					newsItem.setType(newsEntry.getString("type"));
					newsItem.setTitle(newsEntry.getString("title"));
					newsItem.setDescription(newsEntry.optString("teaser"));
					newsItem.setLink(newsEntry.optString("link"));
					newsItem.setThumbnailUrl(newsEntry.optString("image", null));
					newsData.add(newsItem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i(LOGNAME, "news items: " + newsData.size());
			// Runs after a parse error too, so the list shows whatever was added before it.
			newsAdapter.notifyDataSetChanged();
		}
	}
}
