/*
 * Tests the search result screen: offers grouped under category headers, the distance radius, the
 * category switches kept in shared preferences, the map markers and the buttons that switch
 * between list, map and categories. Each test opens the screen with a JSON array of offers in the
 * "data" extra, either built by hand or fetched the way the search screen fetches it. The rows
 * helper flattens the list into strings, prefixing headers with "# ", so one list comparison
 * checks grouping and order together; markers are read from the map fragment.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.melvotro.models.AngebotItem;
import com.melvotro.parser.ApiDataParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchResultActivityTest extends AppTestCase {

    /**
     * The screen reads its offers only from the "data" extra.
     */
    private static SearchResultActivity open(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("data", data);
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    /** The results around the centre of Dortmund, as SearchActivity fetches them. */
    private static SearchResultActivity openDortmund() {
        // A search screen is built only for its request URL for the given coordinates and as the
        // context for the parser.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        return open(new ApiDataParser(search.getUrlForList(51.5136, 7.4653), search).getData());
    }

    private static List<String> rows(SearchResultActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.angeboteList)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            AngebotItem item = (AngebotItem) adapter.getItem(i);
            // Items with type id 2 are category headers, marked "# " so they stand apart from
            // offers.
            rows.add((item.getTypeId() == 2 ? "# " : "") + item.getTitle());
        }
        return rows;
    }

    private static GoogleMap map(SearchResultActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.angeboteMap)).getMap();
    }

    /**
     * setProgress alone does not call onStopTrackingTouch, so the listener is called by hand to
     * apply the new radius.
     */
    private static void setRadius(SearchResultActivity activity, int km) {
        SeekBar bar = activity.findViewById(R.id.radiusBar);
        bar.setProgress(km);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Builds one offer as JSON with a fixed position, street and city; only id, title, category
     * and distance vary.
     */
    private static String offer(int id, String title, String segment, double distance) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"segmentalias\":\"" + segment + "\",\"distance\":" + distance
                + ",\"url\":\"http://localhost:18089/pages/angebot/" + id + "\",\"latitude\":51.5,\"longitude\":7.4,"
                + "\"strasse\":\"Markt 1\",\"ort\":\"Dortmund\",\"fb_like\":\"1\",\"jsonurl\":\"j\"}";
    }

    @Test
    public void listsTheOffersInTheRadiusUnderTheirCategoryWithAMarkerEach() {
        SearchResultActivity activity = openDortmund();
        // Seven offers appear under seven headers, in the order of the categories and not of the
        // data.
        assertEquals(List.of("# Freizeiteinrichtungen", "Kletterhalle Nordwand", "# Sport & Wellness", "Sauna & Spa am Phoenixsee",
                "# Bühnen & Kinos", "Kino im Dortmunder U", "# Museen", "Museum für Kunst \"Ostwall\"", "# Ausgehen", "Brauhaus Wenkers",
                "# Events", "Sommerfest im Westfalenpark", "# Dienstleistungen", "Schuh-Reparatur Schnell"), rows(activity));
        ListView list = activity.findViewById(R.id.angeboteList);
        // Row 3 is the sauna offer, and its distance is shown in whole kilometres.
        TextView distance = list.getAdapter().getView(3, null, list).findViewById(R.id.textViewDistance);
        assertEquals("Entfernung: 5 km", distance.getText().toString());

        GoogleMap map = map(activity);
        // One marker per offer, seven in all; a header row gets no marker.
        assertEquals(7, map.getMarkers().size());
        assertEquals("Kletterhalle Nordwand", map.getMarkers().get(0).getTitle());
        // Clicking a marker's info window opens the offer's page in the web screen, with
        // "?v=2&app=ele" added to its URL.
        map.clickInfoWindow(map.getMarkers().get(0));
        Intent page = nextStarted(activity);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:18089/pages/angebot/101?v=2&app=ele", page.getStringExtra("url"));

        // Row 0 is a header and opens nothing; row 5 is the cinema offer, with id 103.
        list.performItemClick(null, 0, 0);
        assertNull(nextStarted(activity));
        list.performItemClick(null, 5, 5);
        Intent offer = nextStarted(activity);
        assertEquals(AngebotDetailActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("103", offer.getStringExtra("angebotId"));
        assertEquals("Kino im Dortmunder U", offer.getStringExtra("angebotTitle"));

        activity.findViewById(R.id.searchField).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void theRadiusIsStrict() {
        // Only the 9.99 km offer is listed at first, so an offer exactly 10 km away falls outside
        // the starting radius: the bound is strict.
        SearchResultActivity activity = open("[" + offer(1, "Zehn", "museen", 10.0) + "," + offer(2, "Knapp", "museen", 9.99) + "]");
        assertEquals(List.of("# Museen", "Knapp"), rows(activity));
        setRadius(activity, 11);
        // At 11 km both offers show, in the order of the data, each with a marker.
        assertEquals(List.of("# Museen", "Zehn", "Knapp"), rows(activity));
        assertEquals(2, map(activity).getMarkers().size());
        // At radius 0 not even the header stays, no marker is left, and the label shows "0km".
        setRadius(activity, 0);
        assertEquals(List.of(), rows(activity));
        assertEquals(0, map(activity).getMarkers().size());
        assertEquals("0km", ((TextView) activity.findViewById(R.id.radiusValue)).getText().toString());
    }

    @Test
    public void switchedOffCategoriesStayHiddenUntilAllButServicesAreNeverHidden() {
        String data = "[" + offer(1, "Halle", "freizeiteinrichtungen", 1) + "," + offer(2, "Reinigung", "dienstleistungen", 2)
                + "," + offer(3, "Bus", "auto_transport", 3) + "]";
        SearchResultActivity activity = open(data);
        // Switching off leisure hides its offers and writes "freizeitInactive" as true to the
        // category preferences.
        activity.findViewById(R.id.categoryFreizeit).performClick();
        assertEquals(List.of("# Auto & Transport", "Bus", "# Dienstleistungen", "Reinigung"), rows(activity));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(SearchResultActivity.CATEGORIES_INACTIVE, Context.MODE_PRIVATE)
                .getBoolean("freizeitInactive", false));

        // A new screen reads the stored switch, so the leisure offer stays hidden without another
        // click.
        SearchResultActivity later = open(data);
        assertEquals(List.of("# Auto & Transport", "Bus", "# Dienstleistungen", "Reinigung"), rows(later));
        // The array holds a switch for each category except services, so after all of them are
        // clicked only the services offer is left, with one marker.
        int[] switches = {R.id.categorySportWellness, R.id.categorySportBuehnenKinos, R.id.categoryMuseen, R.id.categoryAusgehen,
                R.id.categoryEvents, R.id.categoryReisenTouristik, R.id.categoryAutoTransport, R.id.categoryBildungUnterricht, R.id.categorySonstiges};
        for (int id : switches) {
            later.findViewById(id).performClick();
        }
        assertEquals(List.of("# Dienstleistungen", "Reinigung"), rows(later));
        assertEquals(1, map(later).getMarkers().size());

        // The all switch turns every category back on, the stored leisure one included.
        later.findViewById(R.id.categoryAll).performClick();
        assertEquals(List.of("# Freizeiteinrichtungen", "Halle", "# Auto & Transport", "Bus", "# Dienstleistungen", "Reinigung"), rows(later));
    }

    @Test
    public void theButtonsShowListMapOrCategoriesOneAtATime() {
        SearchResultActivity activity = openDortmund();
        // Showing the map hides the list and selects the map button.
        activity.findViewById(R.id.btnShowMap).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMap).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.angeboteList).getVisibility());
        assertTrue(activity.findViewById(R.id.btnShowMap).isSelected());
        // The camera moves 100 ms later, so the clock is advanced before the map bounds are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(51.49, map(activity).getCamera().bounds.southwest.latitude, 1e-9);
        // Each button shows its own panel and hides the others.
        activity.findViewById(R.id.btnSetupCategories).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutCategories).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutMap).getVisibility());
        activity.findViewById(R.id.btnShowList).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.angeboteList).getVisibility());
        assertTrue(activity.findViewById(R.id.btnShowList).isSelected());
    }
}
