/*
 * Runs the search screen against a local server: the own-position tile, the typed suggestions,
 * location updates over the activity's life and the upgrade of an old favourites database. The
 * open helper builds the screen and runs pending work so its first data is loaded. Location and
 * geocoder state must be set before open, since the screen reads them while it starts.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.melvotro.models.FavoriteItem;
import com.melvotro.models.SuggestionItem;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

public class SearchActivityTest extends AppTestCase {

    /** The geocoder of a device, for the address of the own position. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Ignores the coordinates and the limit and returns the same single address each time.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Markt 1");
            address.setAddressLine(1, "44137 Dortmund");
            return Collections.singletonList(address);
        }
    }

    private static SearchActivity open() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void theOwnPositionTileShowsItsAddressAndSearchesAroundIt() throws Exception {
        // Both location permissions, an enabled GPS provider and a last known position must exist
        // before the screen starts, or no own-position tile appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.4818);
        here.setLongitude(7.2162);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        SearchActivity activity = open();
        GridView grid = activity.findViewById(R.id.favoriteGrid);
        // The grid holds the own-position tile, whose address lines are joined with ", ", followed
        // by the favourite hint.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Markt 1, 44137 Dortmund", ((FavoriteItem) grid.getAdapter().getItem(0)).getText());
        assertEquals(activity.getString(R.string.favorite_hint), ((FavoriteItem) grid.getAdapter().getItem(1)).getText());

        // A tap on the position tile searches around it and passes the results as a JSON array in
        // the "data" extra.
        grid.performItemClick(null, 0, 0);
        idle();
        Intent results = nextStarted(activity);
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        JSONArray offers = new JSONArray(results.getStringExtra("data"));
        assertEquals("Kletterwald Bochum", offers.getJSONObject(0).getString("title"));
        assertEquals(10, offers.length());

        // The hint tile starts nothing.
        grid.performItemClick(null, 1, 1);
        assertEquals(null, nextStarted(activity));
    }

    @Test
    public void typingShowsSuggestionsAndATapSearchesAPlaceOrOpensAnOffer() throws Exception {
        SearchActivity activity = open();
        ((EditText) activity.findViewById(R.id.searchField)).setText("Dort");
        idle();
        ListView list = activity.findViewById(R.id.suggestionList);
        // While suggestions show, the list is visible and the favourite grid is gone.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.favoriteGrid).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Dortmund", ((SuggestionItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Kino im Dortmunder U", ((SuggestionItem) list.getAdapter().getItem(1)).getTitle());

        // The place suggestion runs a search for that place and opens results whose first offer is
        // "Brauhaus Wenkers".
        list.performItemClick(null, 0, 0);
        idle();
        JSONArray offers = new JSONArray(nextStarted(activity).getStringExtra("data"));
        assertEquals("Brauhaus Wenkers", offers.getJSONObject(0).getString("title"));

        // The offer suggestion opens the detail screen directly, with id, URL, latitude and
        // sharing passed as extras.
        list.performItemClick(null, 1, 1);
        Intent offer = nextStarted(activity);
        assertEquals(AngebotDetailActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("103", offer.getStringExtra("angebotId"));
        assertEquals("http://localhost:18089/pages/angebot/103?v=2&app=ele", offer.getStringExtra("url"));
        assertEquals(51.5155, offer.getDoubleExtra("angebotLatitude", 0), 1e-9);
        assertTrue(offer.getBooleanExtra("angebotSharing", false));
    }

    @Test
    public void invalidSuggestionDataKeepsTheEarlierList() throws Exception {
        SearchActivity activity = open();
        ((EditText) activity.findViewById(R.id.searchField)).setText("Bochum");
        idle();
        ListView list = activity.findViewById(R.id.suggestionList);
        // "Bochum" yields three suggestions, which serve as the list that must survive the bad
        // answer below.
        assertEquals(3, list.getAdapter().getCount());

        // An HTML body is fed to the task's result as if the server had sent it, and the three
        // earlier rows must still be shown.
        postExecute(activity, "com.melvotro.SearchActivity$getSuggestionsTask", "<html>Fehler</html>");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Bochum", ((SuggestionItem) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void locationUpdatesEndWhenTheScreenIsDestroyed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup runs the start-up steps in which the screen registers itself as a location
        // listener.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(screen.get()));
        // destroy must unregister it, or the location manager would keep calling a dead screen.
        screen.destroy();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(screen.get()));
    }

    @Test
    public void favouritesOfDatabaseVersionOneAreReplacedOnUpgrade() {
        // A database named "citypowerapp" at version 1 is created with one favourite before the
        // screen opens, so opening it triggers the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("citypowerapp"), null);
        old.execSQL("create table favorites (_id integer primary key autoincrement, pid text not null)");
        old.execSQL("insert into favorites (pid) values ('7')");
        old.setVersion(1);
        old.close();
        GridView grid = open().findViewById(R.id.favoriteGrid);
        // The test grants no location, so the first tile is the hint: the old favourite with pid 7
        // is not shown after the upgrade.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.favorite_hint), ((FavoriteItem) grid.getAdapter().getItem(0)).getText());
    }
}
