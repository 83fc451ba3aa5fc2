/*
 * Checks the model classes' mappings from server strings to numeric ids and the rounding of
 * distances. Plain JUnit is enough here, because the models need no Android runtime.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvotro.models.AngebotItem;
import com.melvotro.models.FavoriteItem;
import com.melvotro.models.NewsItem;
import com.melvotro.models.SuggestionItem;

import org.junit.Test;

public class ModelsTest {

    @Test
    public void segmentAliasesMapToTheCategoryIds() {
        // Aliases and ids are paired by index; "unbekannt" is an alias without a category and must
        // give 0.
        String[] aliases = {"freizeiteinrichtungen", "sport_wellness", "buehnen_kinos", "museen", "gastro", "events",
                "reisen_touristik", "auto_transport", "bildung_unterricht", "dienstleistungen", "sonstiges", "unbekannt"};
        int[] ids = {1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 0};
        for (int i = 0; i < aliases.length; i++) {
            AngebotItem item = new AngebotItem();
            item.setSegmentalias(aliases[i]);
            // The alias is the assertion message, so a failure names the alias that broke.
            assertEquals(aliases[i], ids[i], item.getSegmentId().intValue());
        }
    }

    @Test
    public void typeNamesMapToTheIdsTheScreensSwitchOn() {
        AngebotItem angebot = new AngebotItem();
        angebot.setType("Angebot");
        // AngebotItem gives offers 1 and headlines 2, and the result list treats type 2 as a
        // category header.
        assertEquals(1, angebot.getTypeId().intValue());
        angebot.setType("headline");
        assertEquals(2, angebot.getTypeId().intValue());

        FavoriteItem favorite = new FavoriteItem();
        favorite.setType("position");
        assertEquals(1, favorite.getTypeId().intValue());
        favorite.setType("favHint");
        assertEquals(2, favorite.getTypeId().intValue());
        favorite.setType("favorit");
        assertEquals(3, favorite.getTypeId().intValue());

        SuggestionItem suggestion = new SuggestionItem();
        suggestion.setType("offer");
        // A SuggestionItem of type "offer" counts as an offer, and type "place" gives 2 and does
        // not.
        assertTrue(suggestion.isAngebot());
        suggestion.setType("place");
        assertEquals(2, suggestion.getTypeId().intValue());
        assertFalse(suggestion.isAngebot());

        NewsItem news = new NewsItem();
        news.setType("anders");
        // On a new item an unknown type gives null.
        assertNull(news.getTypeId());
        // The index is the expected id: HEADLINE 0, news 1, digicard 2, coupons 3, and the
        // upper-case name still matches.
        String[] names = {"HEADLINE", "news", "digicard", "coupons"};
        for (int i = 0; i < names.length; i++) {
            news.setType(names[i]);
            assertEquals(i, news.getTypeId().intValue());
        }
        // After "coupons" the unknown type still gives 3, so an unknown name leaves the earlier id
        // in place.
        news.setType("anders");
        assertEquals(3, news.getTypeId().intValue());
    }

    @Test
    public void theDistanceIsRoundedUp() {
        AngebotItem item = new AngebotItem();
        item.setDistance(2.0);
        // Distances are rounded up: 2.0 stays 2, while 2.01 becomes 3.
        assertEquals(2, item.getDistanceCeiled());
        item.setDistance(2.01);
        assertEquals(3, item.getDistanceCeiled());
    }
}
