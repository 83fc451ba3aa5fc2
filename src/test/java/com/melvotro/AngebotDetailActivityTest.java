/*
 * Drives AngebotDetailActivity's favourite toggle under Robolectric, checking the menu label, the
 * search screen's favourites grid and the intent a tile starts. Each favourites() call builds a
 * fresh SearchActivity, so the grid reflects what the database holds at that moment. The second
 * test enters through a WebActivity link, so the title arrives HTML-escaped, and then checks that
 * a tile, which sends no title, shows the stored one.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.melvotro.models.FavoriteItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AngebotDetailActivityTest extends AppTestCase {

    /**
     * setup() takes the activity through its lifecycle to the resumed state, so onCreate has read
     * the extras.
     */
    private static AngebotDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(AngebotDetailActivity.class, intent).setup().get();
    }

    private static String toggleLabel(AngebotDetailActivity activity) {
        // The label is set in onPrepareOptionsMenu from the database, so the menu is invalidated
        // and the main looper idled before reading it.
        activity.invalidateOptionsMenu();
        idle();
        // 1 is the activity's favourite item id.
        return shadowOf(activity).getOptionsMenu().findItem(1).getTitle().toString();
    }

    private static GridView favourites() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        return search.findViewById(R.id.favoriteGrid);
    }

    @Test
    public void theFavouriteToggleMakesTheOfferATileOfTheSearchGridAndBack() {
        // as SearchResultActivity opens an offer
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AngebotDetailActivity.class)
                .putExtra("url", "http://localhost:18089/pages/angebot/103?v=2&app=ele")
                .putExtra("angebotId", "103").putExtra("angebotTitle", "Kino im Dortmunder U")
                .putExtra("angebotLatitude", 51.5155).putExtra("angebotLongitude", 7.453)
                .putExtra("angebotOrt", "Dortmund").putExtra("angebotAddress", "Leonie-Reygers-Terrasse 2")
                .putExtra("angebotSharing", true).putExtra("jsonurl", "http://localhost:18089/api/angebot/103.json");
        AngebotDetailActivity activity = open(intent);
        assertEquals("Kino im Dortmunder U", activity.getTitle().toString());
        assertEquals("http://localhost:18089/pages/angebot/103?v=2&app=ele",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        // "Merken" and "Vergessen" are the add and remove labels as the test's resources give
        // them.
        assertEquals("Merken", toggleLabel(activity));

        // With nothing stored yet, the click stores the offer.
        shadowOf(activity).clickMenuItem(1);
        assertEquals("Vergessen", toggleLabel(activity));
        GridView grid = favourites();
        // The grid holds just the new favourite's tile.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Kino im Dortmunder U", ((FavoriteItem) grid.getAdapter().getItem(0)).getText());

        grid.performItemClick(null, 0, 0);
        Intent again = nextStarted((Activity) grid.getContext());
        // The tile's url equals the one the offer was opened with, so removing the query on
        // storing and adding it back on launch round-trip exactly.
        assertEquals("http://localhost:18089/pages/angebot/103?v=2&app=ele", again.getStringExtra("url"));
        assertEquals("103", again.getStringExtra("angebotId"));
        assertEquals("Leonie-Reygers-Terrasse 2", again.getStringExtra("angebotAddress"));

        // Opened from the tile, the offer is already stored, so the label starts as Vergessen; the
        // click deletes it and the grid falls back to the hint tile.
        AngebotDetailActivity fromTile = open(again);
        assertEquals("Vergessen", toggleLabel(fromTile));
        shadowOf(fromTile).clickMenuItem(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.favorite_hint),
                ((FavoriteItem) favourites().getAdapter().getItem(0)).getText());
    }

    @Test
    public void theTitleIsUnescapedFromAPortalLinkAndTakenFromTheStoredFavouriteOnItsTile() {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "http://localhost:18089/pages/news/1");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        // Calling shouldOverrideUrlLoading directly routes a portal offer link the way a tap in
        // the page would, so WebActivity starts the next activity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.eportal.example/index.php?AngebotId=10");
        idle();
        Intent link = nextStarted(web);
        // The extra is still escaped here; only AngebotDetailActivity unescapes it.
        assertEquals("Museum f&uuml;r Kunst &quot;Ostwall&quot;", link.getStringExtra("angebotTitle"));
        AngebotDetailActivity activity = open(link);
        assertEquals("Museum für Kunst \"Ostwall\"", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(1);
        GridView grid = favourites();
        assertEquals("Museum für Kunst \"Ostwall\"", ((FavoriteItem) grid.getAdapter().getItem(0)).getText());

        // the tile brings no title: the stored one is shown and kept through Vergessen and Merken
        grid.performItemClick(null, 0, 0);
        AngebotDetailActivity fromTile = open(nextStarted((Activity) grid.getContext()));
        assertEquals("Museum für Kunst \"Ostwall\"", fromTile.getTitle().toString());
        // The first click removes, the second stores again with the title field, which came from
        // the stored favourite because the tile sent none, so that title survives.
        shadowOf(fromTile).clickMenuItem(1);
        shadowOf(fromTile).clickMenuItem(1);
        assertEquals("Vergessen", toggleLabel(fromTile));
        assertEquals("Museum für Kunst \"Ostwall\"", ((FavoriteItem) favourites().getAdapter().getItem(0)).getText());
    }
}
