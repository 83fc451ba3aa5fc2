package com.melvotro;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melvotro.adapters.FavoritesDatabaseAdapter;
import com.melvotro.helper.StringUtils;

/**
 * An offer's page, with WebActivity's handling of links, back and the offline dialog, and a
 * favourite toggle in the action bar that adds the offer to the search screen's grid or removes it.
 */
public class AngebotDetailActivity extends WebActivity {

	private static final int MENU_FAVORITE = 1;

	private String angebotId;

	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		angebotId = extra("angebotId");
		// the results API sends titles HTML-escaped; a favourite's tile brings none, so it comes from the stored favourite
		title = StringUtils.unescapeHTML(extra("angebotTitle"));
		String stored = storedTitle();
		if (title.isEmpty() && stored != null) {
			title = stored;
		}
		if (!title.isEmpty()) {
			setTitle(title);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_FAVORITE, Menu.NONE, R.string.favorite_add)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(MENU_FAVORITE).setTitle(isFavorite() ? R.string.favorite_remove : R.string.favorite_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_FAVORITE) {
			return super.onOptionsItemSelected(item);
		}
		boolean stored = isFavorite();
		FavoritesDatabaseAdapter dbAdapter = new FavoritesDatabaseAdapter(this).open();
		if (stored) {
			dbAdapter.deleteFavoriteByOpenId(angebotId);
		} else {
			// the callers append ?v=…&app=… to the page; SearchActivity appends it again
			String url = extra("url");
			int query = url.lastIndexOf("?v=");
			if (query >= 0) {
				url = url.substring(0, query);
			}
			dbAdapter.createFavorite(angebotId, "", "", extra("angebotOrt"), extra("angebotLatitude"),
					extra("angebotLongitude"), title, "", "", extra("angebotAddress"), "", url);
		}
		dbAdapter.close();
		invalidateOptionsMenu();
		return true;
	}

	private boolean isFavorite() {
		return storedTitle() != null;
	}

	/** The stored favourite's title, or null when the offer is no favourite. */
	private String storedTitle() {
		FavoritesDatabaseAdapter dbAdapter = new FavoritesDatabaseAdapter(this).open();
		Cursor cursor = dbAdapter.fetchFavoriteByOpenId(angebotId);
		String stored = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseAdapter.KEY_TITLE)) : null;
		cursor.close();
		dbAdapter.close();
		return stored;
	}

	/**
	 * An extra as text, "" when it is missing: the coordinates come as a double from some callers
	 * and as a String from others.
	 */
	private String extra(String key) {
		Object value = getIntent().getExtras().get(key);
		return value == null ? "" : String.valueOf(value);
	}
}
