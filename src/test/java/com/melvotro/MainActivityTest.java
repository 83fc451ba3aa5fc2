package com.melvotro;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.melvotro.models.NewsItem;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    @Test
    public void listsTheNewsFeed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.newsList);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Aktuelles", ((NewsItem) list.getAdapter().getItem(0)).getTitle());
    }
}
