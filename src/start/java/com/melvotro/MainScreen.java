package com.melvotro;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvotro.models.NewsItem;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the server replacement and MainActivity under Robolectric, the Android host here.
 * Prints what the main screen lists, a row per item. Run it as the README says; it is not part of
 * the test run.
 */
public class MainScreen extends AppTestCase {

    private static final String[] TYPES = {"Überschrift", "Neuigkeit", "Digitale Karte", "Gutscheine"};

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListAdapter rows = ((ListView) activity.findViewById(R.id.newsList)).getAdapter();
        System.out.println("Hauptbildschirm, " + rows.getCount() + " Einträge:");
        for (int i = 0; i < rows.getCount(); i++) {
            NewsItem item = (NewsItem) rows.getItem(i);
            System.out.println("  [" + TYPES[item.getTypeId()] + "] " + item.getTitle()
                    + (item.getTypeId() == 1 ? " – " + item.getDescription() : ""));
        }
    }
}
