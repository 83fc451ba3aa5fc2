/*
 * Runs a search screen that shows a grid with the device position and stored favorites, and
 * switches to a live suggestion list while the user types. onCreate builds every view through
 * mainMethod. Each typed insertion starts a getSuggestionsTask, whose JSON result refills the
 * shared suggestionData list. Tapping a grid or list item either opens a detail screen directly or
 * starts getSearchDataTask, which fetches results for a coordinate pair and hands the raw response
 * to a result screen. onDestroy releases the location updates requested while reading the last
 * fix, and the favorites database adapter when it was opened.
 */
package com.melvotro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.melvotro.adapters.FavoriteItemAdapter;
import com.melvotro.adapters.FavoritesDatabaseAdapter;
import com.melvotro.adapters.SuggestionItemAdapter;
import com.melvotro.helper.FavoritesDatabaseHelper;
import com.melvotro.helper.StringUtils;
import com.melvotro.models.FavoriteItem;
import com.melvotro.models.SuggestionItem;
import com.melvotro.parser.ApiDataParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements LocationListener {

	/**
	 * Created in renderFavoriteGrid to count the stored favorites before any rows are read.
	 */
	private FavoritesDatabaseHelper dbHelper;
	/**
	 * Opened only when at least one favorite exists, so it stays null otherwise; onDestroy closes
	 * it only when set.
	 */
	private FavoritesDatabaseAdapter dbAdapter;
	/**
	 * Passed to startManagingCursor, so the activity handles the cursor's lifecycle rather than
	 * this class.
	 */
	private Cursor cursor;

	private String LogName = "SearchActivity";

	private FavoriteItemAdapter favoriteAdapter;
	/**
	 * Backs favoriteAdapter; whenever a location was found, index 0 holds the position item, which
	 * getAddressTask relies on when it replaces that entry.
	 */
	private ArrayList<FavoriteItem> favoriteData;
	private GridView favoriteGrid;

	private EditText searchField;

	/**
	 * Shown by getSearchDataTask before a fetch, then dismissed and set to null when the fetch
	 * completes.
	 */
	private ProgressDialog progressDialog;

	private Location location;

	private SuggestionItemAdapter suggestionAdapter;
	/**
	 * Shared with suggestionAdapter, so it is cleared and refilled in place rather than replaced.
	 */
	private List<SuggestionItem> suggestionData;
	private ListView suggestionList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mainMethod();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		if (dbAdapter != null) {
			dbAdapter.close();
		}
	}

	/**
	 * When offline, shows the connection dialog; when online, rebuilds the whole screen through
	 * mainMethod, the same path onCreate takes.
	 */
	public void checkNetwork() {

		boolean isOnline = isOnline();

		if (!isOnline) {
			Log.i(LogName, "nicht online");
			alertNetwork();
		} else {
			Log.i(LogName, "online");
			mainMethod();
		}

	}

	/**
	 * Finds the views, wires the listeners and fills both adapters. favoriteGrid and
	 * suggestionList are assigned below the text listener, which touches them only once the user
	 * types.
	 */
	public void mainMethod() {

		searchField = (EditText) findViewById(R.id.searchField);
		// focus the search field and open the keyboard shortly after layout
		searchField.postDelayed(new Runnable() {
			public void run() {
				searchField.requestFocusFromTouch();
				InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				lManager.showSoftInput(searchField, 0);
			}
		}, 50);

		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i(LogName, "s: " + s + "; count: " + count);
				// count is the number of characters just inserted. Any deletion therefore brings
				// the favorites grid back, not only an empty field, and any insertion hides the
				// grid and queries suggestions.
				if (count == 0) {
					if (favoriteGrid.getVisibility() == View.GONE) {
						favoriteGrid.setVisibility(View.VISIBLE);
						suggestionList.setVisibility(View.GONE);
					}
				} else {

					if (favoriteGrid.getVisibility() == View.VISIBLE) {
						favoriteGrid.setVisibility(View.GONE);
						suggestionList.setVisibility(View.VISIBLE);
					}

					String strSuggestionUrlRaw = getResources().getString(
							R.string.api_suggestions_url);
					// If UTF-8 were reported unsupported, the empty string remains and the request
					// goes out with an empty query.
					String sEncoded = "";
					try {
						sEncoded = URLEncoder.encode(s.toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					// The suggestions URL resource is a format template whose placeholder receives
					// the encoded text, e.g. typing "Bad Ems" inserts "Bad+Ems".
					String strSuggestionUrl = String.format(
							strSuggestionUrlRaw, sEncoded);

					// Each insertion starts its own task, and each task's result replaces the
					// suggestion list when it completes.
					getSuggestionsTask suggestionTask = new getSuggestionsTask();
					suggestionTask.execute(strSuggestionUrl);

					Log.i(LogName, "" + strSuggestionUrl);
				}
			}

		});

		favoriteGrid = (GridView) findViewById(R.id.favoriteGrid);

		// renderFavoriteGrid also assigns favoriteData itself, so the field and the adapter's list
		// are the same object.
		favoriteData = renderFavoriteGrid();

		favoriteAdapter = new FavoriteItemAdapter(this, favoriteData);
		favoriteGrid.setAdapter(favoriteAdapter);

		favoriteGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(LogName,
						""
								+ favoriteData.get(position)
										.getType());
				Intent intent;

				// Type id 1 runs a search around the item's stored coordinates, and 3 opens the
				// detail screen with the favorite's URL plus version and app query parameters.
				// Other ids do nothing.
				switch (favoriteData.get(position).getTypeId()) {

				case 1:

					getSearchDataTask searchDataTask = new getSearchDataTask();
					searchDataTask.execute(favoriteData.get(
							position).getLatitude(), favoriteData
							.get(position).getLongitude());
					break;

				case 3:

					intent = new Intent(SearchActivity.this,
							AngebotDetailActivity.class);
					intent.putExtra("url", favoriteData.get(position)
							.getUrl()
							+ "?v="
							+ getString(R.string.int_vID)
							+ "&app="
							+ getString(R.string.internal_app_name));
					intent.putExtra(
							"angebotId",
							String.valueOf(favoriteData
									.get(position).getFavId()));
					intent.putExtra("angebotOrt", favoriteData
							.get(position).getOrt());
					intent.putExtra("angebotAddress",
							favoriteData.get(position).getAddress());
					startActivity(intent);

					break;
				default:
					break;
				}

			}
		});

		suggestionList = (ListView) findViewById(R.id.suggestionList);
		suggestionData = new ArrayList<SuggestionItem>();

		suggestionAdapter = new SuggestionItemAdapter(this, suggestionData);
		suggestionList.setAdapter(suggestionAdapter);

		suggestionList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(LogName,
						""
								+ suggestionData.get(position).getType());
				Intent intent;
				// Here id 2 starts a coordinate search, and 1 opens the detail screen with the
				// full angebot extras, including coordinates, JSON URL and the sharing flag. Other
				// ids are ignored.
				switch (suggestionData.get(position).getTypeId()) {

				case 2:
					getSearchDataTask task = new getSearchDataTask();
					task.execute(suggestionData.get(position).getLatitude(),
							suggestionData.get(position).getLongitude());
					break;

				case 1:
					intent = new Intent(SearchActivity.this,
							AngebotDetailActivity.class);
					intent.putExtra("url", suggestionData.get(position)
							.getUrl()
							+ "?v="
							+ getString(R.string.int_vID)
							+ "&app="
							+ getString(R.string.internal_app_name));
					intent.putExtra(
							"angebotId",
							String.valueOf(suggestionData
									.get(position).getAngebotId()));
					intent.putExtra("angebotTitle", suggestionData
							.get(position).getTitle());
					intent.putExtra("angebotLatitude", suggestionData
							.get(position).getLatitude());
					intent.putExtra("angebotLongitude", suggestionData
							.get(position).getLongitude());
					intent.putExtra("jsonurl", suggestionData.get(position)
							.getJsonUrl());
					intent.putExtra("angebotOrt", suggestionData.get(position)
							.getCity());
					intent.putExtra("angebotAddress",
							suggestionData.get(position).getAddress());
					intent.putExtra("angebotSharing", suggestionData.get(position).getSharing());
					startActivity(intent);
					break;

				}

			}
		});

	}

	/**
	 * Builds the grid list: first a position item if a location is known, then either a single
	 * hint item when the database is empty or one item per stored favorite row.
	 */
	private ArrayList<FavoriteItem> renderFavoriteGrid() {

		favoriteData = new ArrayList<FavoriteItem>();

		location = getLocation();

		FavoriteItem itemSearch = new FavoriteItem();

		if (location != null) {

			double posLat = location.getLatitude();
			double posLng = location.getLongitude();

			itemSearch.setType("position");
			itemSearch.setText(getResources().getString(
					R.string.own_position_in_queue));
			itemSearch.setLatitude(posLat);
			itemSearch.setLongitude(posLng);

			// The position item starts with a generic label; getAddressTask later swaps in a
			// geocoded address for the same coordinates.
			getAddressTask addressTask = new getAddressTask();
			addressTask.execute(posLat, posLng);

			favoriteData.add(itemSearch);

		}

		dbHelper = new FavoritesDatabaseHelper(this);

		// An empty database yields only the hint item and leaves dbAdapter unopened.
		if (dbHelper.getCount() == 0) {
			FavoriteItem itemFavHint = new FavoriteItem();
			itemFavHint.setType("favHint");
			itemFavHint.setText(getString(R.string.favorite_hint));
			favoriteData.add(itemFavHint);
		} else {

			dbAdapter = new FavoritesDatabaseAdapter(this);
			dbAdapter.open();

			cursor = dbAdapter.fetchAllFavorites();
			startManagingCursor(cursor);

			int numRows = cursor.getCount();
			cursor.moveToFirst();

			for (int i = 0; i < numRows; i++) {
				// moveToPosition(i) sets the row read on each pass; the moveToFirst before the
				// loop and the moveToNext after each pass do not change which row is read.
				cursor.moveToPosition(i);

				FavoriteItem favoriteItem = new FavoriteItem();
				// The column indices follow the column order returned by fetchAllFavorites.
				// Favorite items get no coordinates here.
				favoriteItem.setFavId(cursor.getString(1));
				favoriteItem.setText(cursor.getString(3));
				favoriteItem.setUrl(cursor.getString(5));
				favoriteItem.setAddress(cursor.getString(6));
				favoriteItem.setOrt(cursor.getString(4));
				favoriteItem.setType("favorit");

				favoriteData.add(favoriteItem);

				cursor.moveToNext();

			}

		}

		return favoriteData;

	}

	/**
	 * Builds the results request for a coordinate pair: the template is formatted with 100, then
	 * the query parameters are appended. For example, 52.5, 13.4 gives
	 * "...?lat=52.5&lon=13.4&cattype=cp&withmin=1&limit=300", followed by the category and field
	 * lists. getSearchDataTask calls this on its background thread.
	 */
	public String getUrlForList(Double latitude, Double longitude) {
		String strResultsUrlRaw = getString(R.string.api_results_url);
		String strResultsUrl = String
				.format(strResultsUrlRaw, 100);

		strResultsUrl += "?lat=" + latitude;
		strResultsUrl += "&lon=" + longitude;
		strResultsUrl += "&cattype=cp&withmin=1&limit=300";
		strResultsUrl += "&cat[]=sport_wellness&cat[]=events&cat[]=freizeiteinrichtungen&cat[]=buehnen_kinos&cat[]=museen&cat[]=gastro&cat[]=reisen_touristik&cat[]=auto_transport&cat[]=bildung_unterricht&cat[]=dienstleistungen&cat[]=sonstiges";
		strResultsUrl += "&fields[]=strasse&fields[]=fb_like";

		Log.i(LogName, strResultsUrl);

		return strResultsUrl;
	}

	/**
	 * Goes through enabled providers in list order and returns the first last-known fix, or null
	 * if none has one. Updates are requested before reading, with a 0 ms interval and a 1 m
	 * distance. They are removed when a fix is found; otherwise they stay registered until the
	 * screen is destroyed.
	 */
	private Location getLocation() {

		// Get the location manager
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// List to save all the providers
		List<String> providers = lm.getProviders(true);

		// Loop through the list and get location from first available provider
		Location bestLocation = null;
		for (String p : providers) {
			lm.requestLocationUpdates(p, 0, 1, this);
			bestLocation = lm.getLastKnownLocation(p);
			if (bestLocation != null) {
				lm.removeUpdates(this);
				break;
			}
		}
		return bestLocation;
	}

	/**
	 * Reverse-geocodes with a German locale. An IOException is printed and yields null, so callers
	 * must handle both null and an empty list. It runs from getAddressTask's background thread
	 * because the Geocoder call blocks.
	 */
	private List<Address> geoAddress(double lat, double lng, int results) {

		Geocoder geocoder = new Geocoder(getBaseContext(), Locale.GERMANY);
		List<Address> addresses = null;

		Log.i("MainActivity", "geoAddress(): lat=" + lat);

		try {
			addresses = geocoder.getFromLocation(lat, lng, results);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return addresses;

	}

	/**
	 * True only when an active network exists and is connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * The dialog cannot be cancelled with back. The positive button re-runs checkNetwork, which
	 * shows the dialog again while still offline; the negative button finishes the activity.
	 */
	public void alertNetwork() {

		new AlertDialog.Builder(SearchActivity.this)
				.setTitle(getString(R.string.dialog_title_connection))
				.setMessage(getString(R.string.dialog_content_connection))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_button_positive),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								checkNetwork();
							}
						})
				.setNegativeButton(getString(R.string.dialog_button_negative),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								SearchActivity.this.finish();
							}
						}).show();

	}

	/**
	 * All four listener callbacks ignore every event; positions are read only through
	 * getLastKnownLocation in getLocation.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private class getAddressTask extends
			AsyncTask<Double, Void, FavoriteItem> {

		@Override
		protected FavoriteItem doInBackground(Double... params) {
			List<Address> geoaddress = geoAddress(params[0], params[1],
					1);
			FavoriteItem item = null;
			if (geoaddress != null) {
				if (geoaddress.size() > 0) {
					Log.i(LogName, "" + geoaddress);
					Address address = geoaddress.get(0);
					String adSearch = address.getAddressLine(0) + ", "
							+ address.getAddressLine(1);

					item = new FavoriteItem();
					item.setType("position");
					item.setText(adSearch);
					item.setLatitude(params[0]);
					item.setLongitude(params[1]);
				}
			}
			return item;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(FavoriteItem result) {

			Log.i(LogName, "result: " + result);

			if (result != null) {
				// Index 0 is the position item, because this task is started only in the branch
				// that adds that item first.
				favoriteData.set(0, result);
				favoriteAdapter
						.notifyDataSetChanged();
				favoriteGrid.setAdapter(favoriteAdapter);

			}

		}

	}

	/**
	 * Fetches the suggestion JSON off the main thread through ApiDataParser and parses it in
	 * onPostExecute, on the main thread, where the adapter's list may be changed.
	 */
	private class getSuggestionsTask extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			ApiDataParser parser = new ApiDataParser(params[0],
					getBaseContext());
			String data = parser.getData();
			Log.i(LogName, "" + data);
			return data;
		}

		@Override
		protected void onPostExecute(String data) {

			try {

				// The list is cleared only after the response parses as an array, so unparsable
				// data leaves the previous suggestions on screen.
				JSONArray suggestionArray = new JSONArray(data);

				suggestionData.clear();

				for (int i = 0; i < suggestionArray.length(); i++) {
					JSONObject suggestionEntry = suggestionArray
							.getJSONObject(i);

					SuggestionItem suggestionItem = new SuggestionItem();
					suggestionItem.setTitle(StringUtils
							.unescapeHTML(suggestionEntry.getString("title")));
					suggestionItem.setType(suggestionEntry.getString("type"));
					suggestionItem.setCity(suggestionEntry.getString("ort"));
					suggestionItem.setLatitude(suggestionEntry
							.getDouble("latitude"));
					suggestionItem.setLongitude(suggestionEntry
							.getDouble("longitude"));
					suggestionItem.setCount(suggestionEntry.getInt("count"));

					// Only angebot entries read id, url, jsonurl, address, zipcode and
					// shareOnFacebook. A missing key in any entry throws and ends the loop, so the
					// adapter is not notified.
					if (suggestionItem.isAngebot() == true) {
						suggestionItem
								.setAngebotId(suggestionEntry.getInt("id"));
						suggestionItem
								.setUrl(suggestionEntry.getString("url"));
						suggestionItem.setJsonUrl(suggestionEntry
								.getString("jsonurl"));
						suggestionItem.setAddress(suggestionEntry
								.getString("address"));
						suggestionItem.setZipcode(suggestionEntry
								.getString("zipcode"));
						// A shareOnFacebook value of 1 maps to true; any other number maps to
						// false.
						suggestionItem.setSharing(suggestionEntry.getInt("shareOnFacebook") == 1);
					}

					suggestionData.add(suggestionItem);

				}

				suggestionAdapter.notifyDataSetChanged();
				suggestionList.setAdapter(suggestionAdapter);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Fetches results for a coordinate pair behind a progress dialog and passes the raw response
	 * string to SearchResultActivity as "data", without parsing it here.
	 */
	@SuppressWarnings("deprecation")
	private class getSearchDataTask extends
			AsyncTask<Double, Void, String> {

		@Override
		protected String doInBackground(Double... params) {
			String url = getUrlForList(params[0], params[1]);
			Log.i(LogName, "" + url);
			ApiDataParser parser = new ApiDataParser(url, getBaseContext());
			String data = parser.getData();
			Log.i(LogName, "" + data);
			return data;
		}

		@Override
		protected void onPreExecute() {

			progressDialog = ProgressDialog
					.show(SearchActivity.this, null,
							getString(R.string.progress_dialog_loading));
			// Clearing the dim flag keeps the screen behind the spinner undimmed.
			progressDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			Intent intent = new Intent(SearchActivity.this,
					SearchResultActivity.class);
			intent.putExtra("data", result);
			startActivity(intent);

		}

	}

}
