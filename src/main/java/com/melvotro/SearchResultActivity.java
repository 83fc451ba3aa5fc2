/*
 * Shows a search result of offers, passed in as a JSON array string, as a categorised list and as
 * map markers, and lets the user hide categories and narrow the distance radius. mainMethod parses
 * the intent extra into AngebotItem objects, sorts them by segment id and builds headline items
 * per segment. It then fills an AngebotAdapter, wires the list, map and category view toggles, and
 * places markers. Category toggles and the radius bar all end in filterData, which rebuilds the
 * adapter and the markers from the same parsed data. Category choices persist in a private
 * SharedPreferences file, so they are read back the next time the screen is built.
 */
package com.melvotro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvotro.helper.StringUtils;
import com.melvotro.models.AngebotItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three panels share one screen (offer list, map, category settings), and exactly one is visible
 * after any panel button is pressed. The parsed offers in angebotData stay fixed while adapters
 * and markers are rebuilt from them on each filter change.
 */
public class SearchResultActivity extends FragmentActivity implements LocationListener {

    /**
     * Application context, used for string, color and resource lookups in the parsing step and
     * inside the adapter.
     */
    private Context mContext;
    private static String LogName = "SearchActivity";
    /**
     * Name of the SharedPreferences file holding one "...Inactive" boolean per category;
     * mainMethod reads it and setPreference writes it, so both must use the same keys.
     */
    public static final String CATEGORIES_INACTIVE = "CategoriesPrefFile";

    /**
     * Container of the map fragment; its visibility also tells generateGoogleMapsMarker whether to
     * animate the camera now or only store the update.
     */
    private LinearLayout layoutMap;
    private ScrollView layoutCategories;

    /**
     * angebotData holds every parsed offer sorted by segment id; headerData maps a segment id to
     * the headline item placed before that segment's first visible offer.
     */
    private ListView angebotList;
    private AngebotAdapter angebotAdapter;
    private List<AngebotItem> angebotData;
    private HashMap<Integer, AngebotItem> headerData;

    /**
     * Panel state flags; each panel button sets its own flag and clears the other two.
     * mapMustBound makes the first switch to the map fit the camera to the markers, and later
     * switches leave the camera alone.
     */
    private Boolean listIsActive = true;
    private Boolean mapIsActive = false;
    private Boolean mapMustBound = true;
    private Boolean categoriesIsActive = false;
    private ImageButton listButton;
    private ImageButton mapButton;
    private ImageButton categoriesButton;
    private TextView radiusValue;
    /**
     * Current radius bound from the seek bar; offers are listed only when their distance is
     * strictly below it. Starts at 10, the bar's initial progress.
     */
    private Integer radiusProgress = 10;

    /**
     * Tappable rows on the categories panel; the "All" row re-enables every category at once.
     */
    private RelativeLayout bntCategoryAll;
    private RelativeLayout bntCategoryFreizeit;
    private RelativeLayout bntCategorySportWellness;
    private RelativeLayout bntCategoryBuehnenKinos;
    private RelativeLayout bntCategoryMuseen;
    private RelativeLayout bntCategoryAusgehen;
    private RelativeLayout bntCategoryEvents;
    private RelativeLayout bntCategoryReisenTouristik;
    private RelativeLayout bntCategoryAutoTransport;
    private RelativeLayout bntCategoryBildungUnterricht;
    private RelativeLayout bntCategorySonstiges;

    /**
     * Check marks beside each category row; a visible check means the category is shown, GONE
     * means it is hidden.
     */
    private ImageView checkCategoryFreizeit;
    private ImageView checkCategorySportWellness;
    private ImageView checkCategoryBuehnenKinos;
    private ImageView checkCategoryMuseen;
    private ImageView checkCategoryAusgehen;
    private ImageView checkCategoryEvents;
    private ImageView checkCategoryReisenTouristik;
    private ImageView checkCategoryAutoTransport;
    private ImageView checkCategoryBildungUnterricht;
    private ImageView checkCategorySonstiges;

    /**
     * In-memory copies of the per-category preferences; true means the offers of that segment are
     * left out of the list and the map.
     */
    private boolean freizeitInactive;
    private boolean sportWellnessInactive;
    private boolean buehnenKinosInactive;
    private boolean museenInactive;
    private boolean ausgehenInactive;
    private boolean eventsInactive;
    private boolean reisenTouristikInactive;
    private boolean autoTransportInactive;
    private boolean bildungUnterrichtInactive;
    private boolean sonstigesInactive;


    /**
     * angeboteMapCamera keeps the last bounds update so the map can fit its markers when it first
     * becomes visible; markerInfo maps a marker id to its offer for info-window clicks.
     */
    private GoogleMap angeboteMap;
    private CameraUpdate angeboteMapCamera;
    private HashMap<String, AngebotItem> markerInfo;

    /**
     * Inflates the layout before mainMethod, which looks up views in it, and captures the
     * application context first because the parsing step needs it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        mContext = getApplicationContext();
        mainMethod();
    }

    /**
     * Rebuilds the screen through mainMethod when a network is active; otherwise shows the retry
     * dialog, whose retry button calls back here.
     */
    public void checkNetwork() {
        boolean isOnline = isOnline();

        if (isOnline == false) {
            Log.i(LogName, "nicht online");
            alertNetwork();
        } else {
            Log.i(LogName, "online");
            mainMethod();
        }
    }

    /**
     * Builds the whole screen: restores category choices, wires the category rows, parses and
     * sorts the offers, fills the list with a fixed radius of 10, sets up panel switching and item
     * clicks, places map markers and connects the radius bar. Each call creates new data
     * structures and registers listeners again.
     */
    public void mainMethod() {
        // JSON array text supplied by whoever started this activity; each element describes one
        // offer with keys such as title, distance, id and segmentalias.
        String listData = getIntent().getStringExtra("data");

        // A missing key reads as false, so on first launch every category is active and all check
        // marks stay visible.
        SharedPreferences categorySettings = getSharedPreferences(CATEGORIES_INACTIVE, MODE_PRIVATE);
        freizeitInactive = categorySettings.getBoolean("freizeitInactive", false);
        sportWellnessInactive = categorySettings.getBoolean("sportWellnessInactive", false);
        buehnenKinosInactive = categorySettings.getBoolean("buehnenKinosInactive", false);
        museenInactive = categorySettings.getBoolean("museenInactive", false);
        ausgehenInactive = categorySettings.getBoolean("ausgehenInactive", false);
        eventsInactive = categorySettings.getBoolean("eventsInactive", false);
        reisenTouristikInactive = categorySettings.getBoolean("reisenTouristikInactive", false);
        autoTransportInactive = categorySettings.getBoolean("autoTransportInactive", false);
        bildungUnterrichtInactive = categorySettings.getBoolean("bildungUnterrichtInactive", false);
        sonstigesInactive = categorySettings.getBoolean("sonstigesInactive", false);

        // Every row and check mark must exist in activity_search_result; a missing id would make
        // the casts or the listener calls below fail.
        bntCategoryAll = (RelativeLayout) findViewById(R.id.categoryAll);

        bntCategoryFreizeit = (RelativeLayout) findViewById(R.id.categoryFreizeit);
        bntCategorySportWellness = (RelativeLayout) findViewById(R.id.categorySportWellness);
        bntCategoryBuehnenKinos = (RelativeLayout) findViewById(R.id.categorySportBuehnenKinos);
        bntCategoryMuseen = (RelativeLayout) findViewById(R.id.categoryMuseen);
        bntCategoryAusgehen = (RelativeLayout) findViewById(R.id.categoryAusgehen);
        bntCategoryEvents = (RelativeLayout) findViewById(R.id.categoryEvents);
        bntCategoryReisenTouristik = (RelativeLayout) findViewById(R.id.categoryReisenTouristik);
        bntCategoryAutoTransport = (RelativeLayout) findViewById(R.id.categoryAutoTransport);
        bntCategoryBildungUnterricht = (RelativeLayout) findViewById(R.id.categoryBildungUnterricht);
        bntCategorySonstiges = (RelativeLayout) findViewById(R.id.categorySonstiges);

        checkCategoryFreizeit = (ImageView) findViewById(R.id.imageCheckFreizeit);
        checkCategorySportWellness = (ImageView) findViewById(R.id.imageCheckSportWellness);
        checkCategoryBuehnenKinos = (ImageView) findViewById(R.id.imageCheckBuehnenKinos);
        checkCategoryMuseen = (ImageView) findViewById(R.id.imageCheckMuseen);
        checkCategoryAusgehen = (ImageView) findViewById(R.id.imageCheckAusgehen);
        checkCategoryEvents = (ImageView) findViewById(R.id.imageCheckEvents);
        checkCategoryReisenTouristik = (ImageView) findViewById(R.id.imageCheckReisenTouristik);
        checkCategoryAutoTransport = (ImageView) findViewById(R.id.imageCheckAutoTransport);
        checkCategoryBildungUnterricht = (ImageView) findViewById(R.id.imageCheckBildungUnterricht);
        checkCategorySonstiges = (ImageView) findViewById(R.id.imageCheckSonstiges);

        // Hides the check mark of each category stored as inactive so the panel matches the
        // restored flags before any tap.
        if (freizeitInactive) {
            checkCategoryFreizeit.setVisibility(View.GONE);
        }
        if (sportWellnessInactive) {
            checkCategorySportWellness.setVisibility(View.GONE);
        }
        if (buehnenKinosInactive) {
            checkCategoryBuehnenKinos.setVisibility(View.GONE);
        }
        if (museenInactive) {
            checkCategoryMuseen.setVisibility(View.GONE);
        }
        if (ausgehenInactive) {
            checkCategoryAusgehen.setVisibility(View.GONE);
        }
        if (eventsInactive) {
            checkCategoryEvents.setVisibility(View.GONE);
        }
        if (reisenTouristikInactive) {
            checkCategoryReisenTouristik.setVisibility(View.GONE);
        }
        if (autoTransportInactive) {
            checkCategoryAutoTransport.setVisibility(View.GONE);
        }
        if (bildungUnterrichtInactive) {
            checkCategoryBildungUnterricht.setVisibility(View.GONE);
        }
        if (sonstigesInactive) {
            checkCategorySonstiges.setVisibility(View.GONE);
        }

        // Set listener
        bntCategoryFreizeit.setOnClickListener(new View.OnClickListener() {
            // Each category row flips its flag, mirrors it on the check mark, saves it and
            // refilters; the other nine rows below follow the same four steps with their own key.
            public void onClick(View v) {
                freizeitInactive = !freizeitInactive;
                checkCategoryFreizeit.setVisibility(freizeitInactive ? View.GONE : View.VISIBLE);
                setPreference("freizeitInactive", freizeitInactive);
                filterData();
            }
        });
        bntCategorySportWellness.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sportWellnessInactive = !sportWellnessInactive;
                checkCategorySportWellness.setVisibility(sportWellnessInactive ? View.GONE : View.VISIBLE);
                setPreference("sportWellnessInactive", sportWellnessInactive);
                filterData();
            }
        });
        bntCategoryBuehnenKinos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buehnenKinosInactive = !buehnenKinosInactive;
                checkCategoryBuehnenKinos.setVisibility(buehnenKinosInactive ? View.GONE : View.VISIBLE);
                setPreference("buehnenKinosInactive", buehnenKinosInactive);
                filterData();
            }
        });
        bntCategoryMuseen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                museenInactive = !museenInactive;
                checkCategoryMuseen.setVisibility(museenInactive ? View.GONE : View.VISIBLE);
                setPreference("museenInactive", museenInactive);
                filterData();
            }
        });
        bntCategoryAusgehen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ausgehenInactive = !ausgehenInactive;
                checkCategoryAusgehen.setVisibility(ausgehenInactive ? View.GONE : View.VISIBLE);
                setPreference("ausgehenInactive", ausgehenInactive);
                filterData();
            }
        });
        bntCategoryEvents.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventsInactive = !eventsInactive;
                checkCategoryEvents.setVisibility(eventsInactive ? View.GONE : View.VISIBLE);
                setPreference("eventsInactive", eventsInactive);
                filterData();
            }
        });
        bntCategoryReisenTouristik.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reisenTouristikInactive = !reisenTouristikInactive;
                checkCategoryReisenTouristik.setVisibility(reisenTouristikInactive ? View.GONE : View.VISIBLE);
                setPreference("reisenTouristikInactive", reisenTouristikInactive);
                filterData();
            }
        });
        bntCategoryAutoTransport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                autoTransportInactive = !autoTransportInactive;
                checkCategoryAutoTransport.setVisibility(autoTransportInactive ? View.GONE : View.VISIBLE);
                setPreference("autoTransportInactive", autoTransportInactive);
                filterData();
            }
        });
        bntCategoryBildungUnterricht.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bildungUnterrichtInactive = !bildungUnterrichtInactive;
                checkCategoryBildungUnterricht.setVisibility(bildungUnterrichtInactive ? View.GONE : View.VISIBLE);
                setPreference("bildungUnterrichtInactive", bildungUnterrichtInactive);
                filterData();
            }
        });

        bntCategorySonstiges.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sonstigesInactive = !sonstigesInactive;
                checkCategorySonstiges.setVisibility(sonstigesInactive ? View.GONE : View.VISIBLE);
                setPreference("sonstigesInactive", sonstigesInactive);
                filterData();
            }
        });

        // Clears every inactive flag, shows every check and saves false for all ten keys before a
        // single refilter, instead of one refilter per category.
        bntCategoryAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                freizeitInactive = false;
                checkCategoryFreizeit.setVisibility(View.VISIBLE);
                setPreference("freizeitInactive", false);

                sportWellnessInactive = false;
                checkCategorySportWellness.setVisibility(View.VISIBLE);
                setPreference("sportWellnessInactive", false);

                buehnenKinosInactive = false;
                checkCategoryBuehnenKinos.setVisibility(View.VISIBLE);
                setPreference("buehnenKinosInactive", false);

                museenInactive = false;
                checkCategoryMuseen.setVisibility(View.VISIBLE);
                setPreference("museenInactive", false);

                ausgehenInactive = false;
                checkCategoryAusgehen.setVisibility(View.VISIBLE);
                setPreference("ausgehenInactive", false);

                eventsInactive = false;
                checkCategoryEvents.setVisibility(View.VISIBLE);
                setPreference("eventsInactive", false);

                reisenTouristikInactive = false;
                checkCategoryReisenTouristik.setVisibility(View.VISIBLE);
                setPreference("reisenTouristikInactive", false);

                autoTransportInactive = false;
                checkCategoryAutoTransport.setVisibility(View.VISIBLE);
                setPreference("autoTransportInactive", false);

                bildungUnterrichtInactive = false;
                checkCategoryBildungUnterricht.setVisibility(View.VISIBLE);
                setPreference("bildungUnterrichtInactive", false);

                sonstigesInactive = false;
                checkCategorySonstiges.setVisibility(View.VISIBLE);
                setPreference("sonstigesInactive", false);

                filterData();
            }
        });


        // Daten parsen
        angebotData = new ArrayList<AngebotItem>();
        angebotAdapter = new AngebotAdapter();
        headerData = new HashMap<Integer, AngebotItem>();

        // A JSONException stops parsing at the failing entry; offers and headlines created before
        // it stay in place, so a partly broken array still shows its valid leading items.
        try {
            JSONArray json = new JSONArray(listData);

            // Liste durchsuchen
            ArrayList<String> lastCategories = new ArrayList<String>();

            // lastCategories records each segmentalias already seen, so exactly one headline is
            // built per distinct segment however many offers it has.
            for (int i = 0; i < json.length(); i++) {
                // Each element is read as text and parsed again into a JSONObject before its
                // fields are read.
                String itemString = json.getString(i);
                JSONObject jsonItem = new JSONObject(itemString);

                // Required key; its absence throws and ends parsing for the remaining elements.
                String segment = jsonItem.getString("segmentalias");

                // Ist die Segment schon im Header?
                if (!lastCategories.contains(segment)) {
                    // Record the segment before building its headline so later offers of the same
                    // segment skip this block.
                    lastCategories.add(segment);

                    // The headline gets its segment id from the same alias as its offers, so
                    // headerData.get(offer segment id) later finds it.
                    AngebotItem headline = new AngebotItem();
                    headline.setType("headline");
                    headline.setSegmentalias(segment);
                    // Maps the segment id to a localized headline title; an id outside these
                    // eleven cases leaves the title unset.
                    switch (headline.getSegmentId()) {
                        case 1:
                            headline.setTitle(mContext.getResources().getString(R.string.freizeiteinrichtungen));
                            break;
                        case 5:
                            headline.setTitle(mContext.getResources().getString(R.string.sport_wellness));
                            break;
                        case 10:
                            headline.setTitle(mContext.getResources().getString(R.string.buehnen_kinos));
                            break;
                        case 15:
                            headline.setTitle(mContext.getResources().getString(R.string.museen));
                            break;
                        case 20:
                            headline.setTitle(mContext.getResources().getString(R.string.ausgehen));
                            break;
                        case 25:
                            headline.setTitle(mContext.getResources().getString(R.string.events));
                            break;
                        case 30:
                            headline.setTitle(mContext.getResources().getString(R.string.reisen_touristik));
                            break;
                        case 35:
                            headline.setTitle(mContext.getResources().getString(R.string.auto_transport));
                            break;
                        case 40:
                            headline.setTitle(mContext.getResources().getString(R.string.bildung_unterricht));
                            break;
                        case 45:
                            headline.setTitle(mContext.getResources().getString(R.string.dienstleistungen));
                            break;
                        case 50:
                            headline.setTitle(mContext.getResources().getString(R.string.sonstiges));
                            break;
                        default:
                            break;
                    }
                    // Headlines carry distance 0.0 and are never checked against the radius; they
                    // enter the adapter only as separators.
                    headline.setDistance(0.0);
                    // Keyed by segment id, so a second alias that yields the same id would replace
                    // the earlier headline.
                    headerData.put(headline.getSegmentId(), headline);
                }

                // Item anlegen
                AngebotItem angebotItem = new AngebotItem();
                // Every offer field below is a required key; any missing or mistyped one throws
                // and ends parsing at this element.
                angebotItem.setType("angebot");
                // Titles arrive HTML-escaped and are unescaped once here so both the list rows and
                // the marker titles show plain text.
                angebotItem.setTitle(StringUtils.unescapeHTML(jsonItem.getString("title")));
                angebotItem.setDistance(jsonItem.getDouble("distance"));
                angebotItem.setId(jsonItem.getInt("id"));
                angebotItem.setSegmentalias(segment);
                angebotItem.setUrl(jsonItem.getString("url"));
                angebotItem.setLatitude(jsonItem.getDouble("latitude"));
                angebotItem.setLongitude(jsonItem.getDouble("longitude"));
                angebotItem.setAddress(jsonItem.getString("strasse"));
                angebotItem.setOrt(jsonItem.getString("ort"));
                // Sharing is true only when fb_like is the text "1" (case ignored); "0", "true" or
                // any other value gives false.
                angebotItem.setSharing(jsonItem.getString("fb_like").equalsIgnoreCase("1"));
                angebotItem.setJsonurl(jsonItem.getString("jsonurl"));
                angebotData.add(angebotItem);
            }


        } catch (JSONException e) {
            // Errors are only printed; the screen continues with whatever was parsed so far.
            e.printStackTrace();
        }

        // Find UI Elements
        angebotList = (ListView) findViewById(R.id.angeboteList);

        // Angebot nach Kategorie sortieren
        Collections.sort(angebotData, new AngebotComparator());

        // lastHeader tracks the segment of the last emitted header. Example with radius 10 and
        // sorted offers of segment 1 at 12 km and segment 10 at 3 km and 4 km: the 12 km offer is
        // skipped, so segment 1 gets no header, then one header for segment 10 is added followed
        // by its two offers.
        int lastHeader = 0;
        for (int i = 0; i < angebotData.size(); i++) {

            // Segment id 45 has no toggle here, so its offers pass this check and are limited only
            // by distance.
            if ((angebotData.get(i).getSegmentId() == 1 && freizeitInactive)
                    || (angebotData.get(i).getSegmentId() == 5 && sportWellnessInactive)
                    || (angebotData.get(i).getSegmentId() == 10 && buehnenKinosInactive)
                    || (angebotData.get(i).getSegmentId() == 15 && museenInactive)
                    || (angebotData.get(i).getSegmentId() == 20 && ausgehenInactive)
                    || (angebotData.get(i).getSegmentId() == 25 && eventsInactive)
                    || (angebotData.get(i).getSegmentId() == 30 && reisenTouristikInactive)
                    || (angebotData.get(i).getSegmentId() == 35 && autoTransportInactive)
                    || (angebotData.get(i).getSegmentId() == 40 && bildungUnterrichtInactive)
                    || (angebotData.get(i).getSegmentId() == 50 && sonstigesInactive)
                    ) {
                // Kategorie deaktiviert
            } else {
                // Type id 1 entries are radius-filtered offers with headers inserted on demand;
                // type id 2 entries are added directly as separator rows; any other type id is
                // left out.
                switch (angebotData.get(i).getTypeId()) {
                    case 1:
                        // Umkreis einschränken
                        if (angebotData.get(i).getDistance() < 10) {
                            // Header filtern (Wenn ein Segment keine Einträge hat, darf kein Header angezeigt werden)
                            if (lastHeader != angebotData.get(i).getSegmentId()) {
                                lastHeader = angebotData.get(i).getSegmentId();
                                angebotAdapter.addSeparatorItem(headerData.get(angebotData.get(i).getSegmentId()));
                            }
                            angebotAdapter.addItem(angebotData.get(i));
                        }
                        break;
                    case 2:
                        angebotAdapter.addSeparatorItem(angebotData.get(i));
                        break;
                }
            }
        }
        // The list shows this first adapter until filterData replaces it with a new one.
        angebotList.setAdapter(angebotAdapter);

        // UI Elements intialisieren
        layoutMap = (LinearLayout) findViewById(R.id.layoutMap);
        // The categories panel is a ScrollView; its visibility is toggled together with the list
        // and the map.
        layoutCategories = (ScrollView) findViewById(R.id.layoutCategories);

        listButton = (ImageButton) findViewById(R.id.btnShowList);
        // The list panel starts active, so its button starts selected to match listIsActive.
        listButton.setSelected(true);
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pressing the button of the panel already shown only re-asserts its selected
                // state; otherwise the flags, button states and visibilities of all three panels
                // are reset together.
                if (listIsActive) {
                    listButton.setSelected(true);
                } else {
                    listIsActive = true;
                    mapIsActive = false;
                    categoriesIsActive = false;

                    listButton.setSelected(true);
                    mapButton.setSelected(false);
                    categoriesButton.setSelected(false);

                    angebotList.setVisibility(View.VISIBLE);
                    layoutMap.setVisibility(View.GONE);
                    layoutCategories.setVisibility(View.GONE);
                }
            }
        });
        mapButton = (ImageButton) findViewById(R.id.btnShowMap);
        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mapIsActive) {
                    mapButton.setSelected(true);
                } else {
                    listIsActive = false;
                    mapIsActive = true;
                    categoriesIsActive = false;

                    listButton.setSelected(false);
                    mapButton.setSelected(true);
                    categoriesButton.setSelected(false);

                    angebotList.setVisibility(View.GONE);
                    layoutMap.setVisibility(View.VISIBLE);
                    layoutCategories.setVisibility(View.GONE);

                    // Only the first switch to the map fits the camera, and only when at least one
                    // marker produced bounds; later switches keep whatever the user has panned to.
                    if (mapMustBound && angeboteMapCamera != null) {
                        // The map was hidden until now, and a bounds camera update needs a map
                        // with a measured size, so the animation is posted 50 ms later instead of
                        // run immediately.
                        layoutMap.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                angeboteMap.animateCamera(angeboteMapCamera);
                            }
                        }, 50);
                        // Cleared right away, not inside the runnable, so quick repeated taps
                        // cannot queue a second fit.
                        mapMustBound = false;
                    }

                }
            }
        });
        categoriesButton = (ImageButton) findViewById(R.id.btnSetupCategories);
        categoriesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same panel switch as above for the categories panel; it does not touch the
                // camera.
                if (categoriesIsActive) {
                    categoriesButton.setSelected(true);
                } else {
                    listIsActive = false;
                    mapIsActive = false;
                    categoriesIsActive = true;

                    listButton.setSelected(false);
                    mapButton.setSelected(false);
                    categoriesButton.setSelected(true);

                    layoutMap.setVisibility(View.GONE);
                    angebotList.setVisibility(View.GONE);
                    layoutCategories.setVisibility(View.VISIBLE);
                }
            }
        });

        angebotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions index the current adapter, which filterData replaces, so this always
                // reads from the adapter in use at the time of the tap.
                AngebotItem currentAngebotItem = angebotAdapter.getItem(position);
                if (currentAngebotItem.getTypeId() == 1) {

                    Intent intent = new Intent(SearchResultActivity.this, AngebotDetailActivity.class);
                    // Separator rows do not open anything; for offers the detail screen gets the
                    // offer URL with the app's version id and name appended as query parameters.
                    intent.putExtra("url", currentAngebotItem.getUrl() + "?v=" + getString(R.string.int_vID) + "&app=" + getString(R.string.internal_app_name));
                    // The offer id is passed as a String here, while the map info-window path
                    // passes the raw getAngebotId value.
                    intent.putExtra("angebotId", String.valueOf(currentAngebotItem.getAngebotId()));
                    intent.putExtra("angebotTitle", currentAngebotItem.getTitle());
                    intent.putExtra("angebotLatitude", currentAngebotItem.getLatitude());
                    intent.putExtra("angebotLongitude", currentAngebotItem.getLongitude());
                    intent.putExtra("angebotOrt", currentAngebotItem.getOrt());
                    intent.putExtra("angebotAddress", currentAngebotItem.getAddress());
                    intent.putExtra("angebotSharing", currentAngebotItem.getSharing());
                    intent.putExtra("jsonurl", currentAngebotItem.getJsonUrl());
                    startActivity(intent);
                }
            }
        });

        // The map can be null when it is not ready, so generateGoogleMapsMarker checks it before
        // placing markers.
        angeboteMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.angeboteMap)).getMap();
        // Markers are built from the adapter, not from angebotData, so the map shows exactly the
        // offers listed, after category and radius filtering.
        generateGoogleMapsMarker(angebotAdapter);

        SeekBar radiusBar = (SeekBar) findViewById(R.id.radiusBar);
        // Bar range is 0 to 100 km; progress 10 matches the default radiusProgress used by the
        // first build.
        radiusBar.setMax(100);
        radiusBar.setProgress(10);

        radiusValue = (TextView) findViewById(R.id.radiusValue);

        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and radiusProgress follow the drag live, but the list is rebuilt only
                // when the drag ends, keeping list and map work off every step.
                radiusValue.setText(Integer.toString(progress) + getResources().getString(R.string.km));
                radiusProgress = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rebuilds list and markers with the new radius once the user lifts the finger.
                filterData();
            }
        });

        EditText searchField = (EditText) findViewById(R.id.searchField);
        searchField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Tapping the search field opens the search screen for a new query instead of
                // editing text here.
                Intent intent = new Intent(SearchResultActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

    }
    // ------------------------------------------------------------------------- Lifecycle

    @Override
    protected void onPause() {
        super.onPause();
        // Static flag shared through BaseActivity; false while this screen is paused, set back to
        // true on resume.
        BaseActivity.isInForeground = false;
        Log.d("Lifecycle GCM: onPause ", this.getClass().getSimpleName() + " isInForeground: " + BaseActivity.isInForeground);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.isInForeground = true;
        Log.d("Lifecycle GCM: onResume", this.getClass().getSimpleName() + " isInForeground: " + BaseActivity.isInForeground);
    }


    // ------------------------------------------------------------------------- Filter nach Distanz und Kategorien

    private void filterData() {
        // Starts from an empty adapter on every call, so separator positions and rows from earlier
        // filters never carry over.
        angebotAdapter = new AngebotAdapter();

        int lastHeader = 0;
        for (int i = 0; i < angebotData.size(); i++) {

            if ((angebotData.get(i).getSegmentId() == 1 && freizeitInactive)
                    || (angebotData.get(i).getSegmentId() == 5 && sportWellnessInactive)
                    || (angebotData.get(i).getSegmentId() == 10 && buehnenKinosInactive)
                    || (angebotData.get(i).getSegmentId() == 15 && museenInactive)
                    || (angebotData.get(i).getSegmentId() == 20 && ausgehenInactive)
                    || (angebotData.get(i).getSegmentId() == 25 && eventsInactive)
                    || (angebotData.get(i).getSegmentId() == 30 && reisenTouristikInactive)
                    || (angebotData.get(i).getSegmentId() == 35 && autoTransportInactive)
                    || (angebotData.get(i).getSegmentId() == 40 && bildungUnterrichtInactive)
                    || (angebotData.get(i).getSegmentId() == 50 && sonstigesInactive)
                    ) {
                // Kategorie deaktiviert
            } else {
                // Same selection as the initial build, except the radius bound comes from
                // radiusProgress instead of the fixed 10.
                switch (angebotData.get(i).getTypeId()) {
                    case 1:
                        // Umkreis einschränken
                        if (angebotData.get(i).getDistance() < radiusProgress) {
                            // Header filtern (Wenn ein Segment keine Einträge hat, darf kein Header angezeigt werden)
                            if (lastHeader != angebotData.get(i).getSegmentId()) {
                                lastHeader = angebotData.get(i).getSegmentId();
                                angebotAdapter.addSeparatorItem(headerData.get(angebotData.get(i).getSegmentId()));
                            }
                            angebotAdapter.addItem(angebotData.get(i));
                        }
                        break;
                    case 2:
                        angebotAdapter.addSeparatorItem(angebotData.get(i));
                        break;
                }
            }
        }

        // Markers are rebuilt before the adapter is attached; both read the same new adapter, so
        // list and map agree after each filter.
        generateGoogleMapsMarker(angebotAdapter);
        angebotList.setAdapter(angebotAdapter);
    }

    // -------------------------------------------------------------------------- Setup User Settings
    private void setPreference(String key, boolean value) {
        // Writes a single category flag to the same preferences file that mainMethod reads at
        // startup.
        SharedPreferences settings = getSharedPreferences(CATEGORIES_INACTIVE, MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);

        // apply writes to disk in the background, so a tap does not block the UI thread.
        editor.apply();
    }

    // -------------------------------------------------------------------------- Map
    private void generateGoogleMapsMarker(AngebotAdapter data) {
        // Places one marker per offer row of the adapter, maps marker ids to offers, installs the
        // info-window click handler and computes a bounds camera update; it does nothing when the
        // map is null.
        Log.i(LogName, "DataCount: " + data.getCount());
        Log.i(LogName, "Map: " + angeboteMap);
        if (angeboteMap != null) {

            Boolean hasPoints = false;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // While the map panel is hidden, the camera jumps to a fixed fallback point at zoom 15
            // so the map has a defined view before any bounds fit.
            if (layoutMap.getVisibility() == View.GONE) {
                // Fallback position
                angeboteMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5120542, 7.4635729), 15.0F));
            }
            // Shows the device location layer on the map in addition to the offer markers.
            angeboteMap.setMyLocationEnabled(true);

            // Clears old markers only when a previous pass placed some; a new map id table is then
            // built for the markers added below.
            if (markerInfo != null && markerInfo.size() > 0) {
                angeboteMap.clear();
            }
            markerInfo = new HashMap<String, AngebotItem>();

            // Marker setzen
            for (int i = 0; i < data.getCount(); i++) {
                // Only offer rows get markers; headline separators have no coordinates to place.
                if (data.getItem(i).getTypeId() == 1) {

                    // Default icon, kept for any segment id outside the cases below.
                    BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pinspielspass);
                    switch (data.getItem(i).getSegmentId()) {
                        case 1:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pinspielspass);
                            break;
                        case 5:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pinsportwellness);
                            break;
                        case 10:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pinkinokultur);
                            break;
                        case 15:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pinlernenentdecken);
                            break;
                        case 20:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pinessentrinken);
                            break;
                        case 25:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pinevents);
                            break;
                        case 30:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pinreisenerleben);
                            break;
                        case 35:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pindiesdas);
                            break;
                        case 40:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pinsportwellness);
                            break;
                        case 45:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pinevents);
                            break;
                        case 50:
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pininternational);
                            break;
                        default:
                            break;
                    }


                    // Marker ids from addMarker are the keys of markerInfo, which is how an
                    // info-window click finds its offer.
                    Marker marker = angeboteMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(data.getItem(i).getLatitude(), data.getItem(i).getLongitude()))
                                    .title(data.getItem(i).getTitle())
                                    .icon(markerIcon)
                    );
                    builder.include(marker.getPosition());
                    // Each marker position also extends the bounds builder, so the camera fit
                    // covers every placed marker.
                    markerInfo.put(marker.getId(), data.getItem(i));

                    hasPoints = true;
                }
            }

            // Info Fenster bei Klick
            angeboteMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Looks up the offer for the clicked marker in the table built by the latest
                    // pass.
                    AngebotItem selectedItem = markerInfo.get(marker.getId());

                    Intent intent = new Intent(SearchResultActivity.this, WebActivity.class);
                    intent.putExtra("url", selectedItem.getUrl() + "?v=" + getString(R.string.int_vID) + "&app=" + getString(R.string.internal_app_name));
                    // The map path opens WebActivity instead of the detail screen used by list
                    // taps and passes fewer extras.
                    intent.putExtra("angebotId", selectedItem.getAngebotId());
                    intent.putExtra("jsonurl", selectedItem.getJsonUrl());
                    startActivity(intent);
                }
            });

            // The bounds builder is only read when a marker was placed; with no markers the stored
            // camera update is left as it was.
            if (hasPoints) {
                // 100 px padding keeps edge markers away from the map border after the fit.
                angeboteMapCamera = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                if (layoutMap.getVisibility() == View.VISIBLE) {
                    angeboteMap.animateCamera(angeboteMapCamera);
                }
            }
        }
    }


    // ------------------------------------------------------------------------- Network check

    public boolean isOnline() {
        // Reports online when an active network exists and is connected or connecting; no active
        // network counts as offline.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void alertNetwork() {
        // Non-cancelable dialog: the user must choose retry, which checks again and rebuilds the
        // screen when online, or quit, which finishes this activity.
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_connection))
                .setMessage(getString(R.string.dialog_content_connection))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Retrying can show this dialog again, so the user stays in the dialog
                        // loop until a network appears or they quit.
                        checkNetwork();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Closes only this activity; the previous screen in the back stack is
                        // shown again.
                        finish();
                    }
                })
                .show();
    }


    // -------------------------------------------------------------------------- LocationListener

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Empty callbacks; provider status changes do not affect the list or the map.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    // -------------------------------------------------------------------------- ListAdapter

    public static class ViewHolder {
        /**
         * Caches a row's views; distance exists only for offer rows, so it stays null in separator
         * holders.
         */
        TextView name;
        TextView distance;
        RelativeLayout segmentHint;
    }

    /**
     * Holds offers and headline separators in one list and remembers which positions are
     * separators, so the ListView can inflate two row layouts.
     */
    private class AngebotAdapter extends BaseAdapter {

        /**
         * mData keeps display order; mSeparatorsSet holds the indexes in mData that were added
         * through addSeparatorItem.
         */
        private ArrayList<AngebotItem> mData = new ArrayList<AngebotItem>();
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        /**
         * Inflater taken from the activity, not the application context, so rows are inflated with
         * the activity's theme.
         */
        private LayoutInflater mInflater = (LayoutInflater) SearchResultActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * Two view types, item and separator; ListView uses this count to recycle each row layout
         * only for its own type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        public void addItem(final AngebotItem item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSeparatorItem(final AngebotItem item) {
            // The separator's index is its position after appending, that is size minus one, which
            // getItemViewType later looks up.
            mData.add(item);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // A position counts as a separator only if it was recorded on insertion; anything
            // added with addItem is an item row.
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        public AngebotAdapter() {
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public AngebotItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever filterData builds a new adapter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Type is known before any inflation, so a new row gets the layout that matches its
            // position.
            int rowType = getItemViewType(position);

            ViewHolder holder;
            // A recycled view is reused only when it carries a holder tag; any other case inflates
            // a fresh layout for this row type.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();

                switch (rowType) {
                    case TYPE_ITEM:
                        // Offer rows bind title, distance and the colored segment hint bar.
                        convertView = mInflater.inflate(R.layout.angebot_list_item, null);
                        holder.name = (TextView) convertView.findViewById(R.id.textViewTitle);
                        holder.distance = (TextView) convertView.findViewById(R.id.textViewDistance);
                        holder.segmentHint = (RelativeLayout) convertView.findViewById(R.id.segmentHint);
                        break;

                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.angebot_list_header, null);
                        holder.name = (TextView) convertView.findViewById(R.id.textViewTitle);
                        holder.segmentHint = (RelativeLayout) convertView.findViewById(R.id.segmentHint);
                        // The separator holder is stored as the view's tag, which lets the check
                        // above reuse this header view.
                        convertView.setTag(holder);
                        break;
                }

            }
            // Both row types show the title; for separators that is the localized headline title
            // set during parsing.
            holder.name.setText(mData.get(position).getTitle());
            // Only offer rows have a distance view; the text reads the localized label, the ceiled
            // distance and the km unit.
            if (holder.distance != null)
                holder.distance.setText(mContext.getString(R.string.distance) + " " + mData.get(position).getDistanceCeiled() + " " + mContext.getString(R.string.km));
            // Hint color follows the segment id; an id outside the cases keeps this default.
            int hintColor = mContext.getResources().getColor(R.color.freizeiteinrichtungen);

            switch (mData.get(position).getSegmentId()) {
                case 1:
                    hintColor = mContext.getResources().getColor(R.color.freizeiteinrichtungen);
                    break;
                case 5:
                    hintColor = mContext.getResources().getColor(R.color.sport_wellness);
                    break;
                case 10:
                    hintColor = mContext.getResources().getColor(R.color.buehnen_kinos);
                    break;
                case 15:
                    hintColor = mContext.getResources().getColor(R.color.museen);
                    break;
                case 20:
                    hintColor = mContext.getResources().getColor(R.color.gastro);
                    break;
                case 25:
                    hintColor = mContext.getResources().getColor(R.color.events);
                    break;
                case 30:
                    hintColor = mContext.getResources().getColor(R.color.reisen_touristik);
                    break;
                case 35:
                    hintColor = mContext.getResources().getColor(R.color.auto_transport);
                    break;
                case 40:
                    hintColor = mContext.getResources().getColor(R.color.bildung_unterricht);
                    break;
                case 45:
                    hintColor = mContext.getResources().getColor(R.color.dienstleistungen);
                    break;
                case 50:
                    hintColor = mContext.getResources().getColor(R.color.sonstiges);
                    break;
            }
            // The hint bar is colored only when the inflated layout contains it.
            if (holder.segmentHint != null)
                holder.segmentHint.setBackgroundColor(hintColor);

            return convertView;
        }

    }

    // -------------------------------------------------------------------------- AngebotComparator

    private class AngebotComparator implements Comparator<AngebotItem> {

        @Override
        public int compare(AngebotItem a1, AngebotItem a2) {
            // Orders by segment id only; Collections.sort is stable, so offers within one segment
            // keep the order of the JSON array.
            return a1.getSegmentId().compareTo(a2.getSegmentId());
        }
    }
}
