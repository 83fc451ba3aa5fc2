/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on this machine that
 * answers the app's requests (news feed, coupons, search results, suggestions, card checks and
 * submit, push registration, and the pages the app shows) from the data files in
 * stubs/server/data. The URL strings in src/main/res/values/strings.xml point the app at it.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

    private static AppServer running;

    private final File data;
    private final JSONArray offers;
    private final JSONArray places;
    private final JSONObject customers;
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final Map<String, JSONObject> cards = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    private final List<String> pushTokens = new CopyOnWriteArrayList<String>();
    /** The coupons activated, as token and coupon id. */
    private final Set<String> redeemed = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextCardNumber = new AtomicLong(9100000001L);

    private AppServer(File data) throws IOException, JSONException {
        this.data = data;
        offers = new JSONArray(read("offers.json"));
        places = new JSONArray(read("places.json"));
        customers = new JSONObject(read("customers.json"));
    }

    /** Starts the server on the port once per JVM, with the data beside this file. */
    public static synchronized AppServer ensureRunning(int port) throws Exception {
        if (running == null) {
            AppServer server = new AppServer(new File("stubs/server/data"));
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                throw new IllegalStateException("port " + port + " is taken", e);
            }
            http.createContext("/", server::handle);
            http.start();
            running = server;
        }
        return running;
    }

    /** Each request the server got, as path?query, oldest first. */
    public List<String> requests() {
        return requests;
    }

    /** The cards registered by submit, by card number. */
    public Map<String, JSONObject> cards() {
        return cards;
    }

    /** The push tokens registered. */
    public List<String> pushTokens() {
        return pushTokens;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        requests.add(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
        Map<String, List<String>> query = parseQuery(uri.getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/api/news")) {
                reply(exchange, 200, "application/json", news(base).toString());
            } else if (path.equals("/api/coupons")) {
                if (first(query, "token").isEmpty()) {
                    reply(exchange, 400, "text/plain", "token missing");
                } else {
                    reply(exchange, 200, "application/json", coupons(base).toString());
                }
            } else if (path.startsWith("/api/results/")) {
                int km = Integer.parseInt(path.substring("/api/results/".length()));
                reply(exchange, 200, "application/json", results(base, km, query).toString());
            } else if (path.equals("/api/suggestions")) {
                reply(exchange, 200, "application/json", suggestions(base, first(query, "q")).toString());
            } else if (path.equals("/card/check")) {
                reply(exchange, 200, "application/json", checkCustomer(query).toString());
            } else if (path.equals("/card/check2")) {
                reply(exchange, 200, "application/json", checkPersonalData(query).toString());
            } else if (path.equals("/card/submit")) {
                reply(exchange, 200, "application/json", submitCard(query).toString());
            } else if (path.equals("/api/gcm/register")) {
                String token = first(query, "token");
                if (token.isEmpty() || token.equals("null")) {
                    reply(exchange, 400, "text/plain", "token missing");
                } else {
                    pushTokens.add(token);
                    reply(exchange, 200, "text/plain", "OK");
                }
            } else if (path.startsWith("/pages/")) {
                String name = path.substring("/pages/".length()).split("/")[0];
                String page = path.matches("/pages/(news|angebot|coupon)/[^/]+")
                        ? entryPage(name, path, query)
                        : fill(new File(data, "pages/" + name + ".html").isFile() ? name : "page", "Seite", "Beispielseite des Ersatzservers.");
                if (page == null) {
                    reply(exchange, 404, "text/plain", "not found");
                } else {
                    reply(exchange, 200, "text/html; charset=utf-8", page);
                }
            } else if (path.startsWith("/images/") && new File(data, path.substring(1)).isFile()) {
                byte[] image = Files.readAllBytes(new File(data, path.substring(1)).toPath());
                // as plain bytes: a JVM's URL.getContent() would turn image/png into an AWT image
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    /**
     * The page of the news, offer or coupon that the path names, or null where the data lacks it.
     * A coupon's page with do=activateCoupon redeems it for the token; a redeemed coupon's page
     * offers no activation.
     */
    private String entryPage(String kind, String path, Map<String, List<String>> query) throws IOException, JSONException {
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (kind.equals("news")) {
            JSONArray items = new JSONArray(read("news.json"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (path.equals(item.optString("link"))) {
                    return fill("page", item.getString("title"), item.getString("teaser"));
                }
            }
        } else if (kind.equals("angebot")) {
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = offers.getJSONObject(i);
                if (id.equals(String.valueOf(offer.getInt("id")))) {
                    return fill("page", offer.getString("title"), offer.getString("strasse") + ", " + offer.getString("ort"));
                }
            }
        } else {
            JSONArray coupons = new JSONArray(read("coupons.json"));
            for (int i = 0; i < coupons.length(); i++) {
                JSONObject coupon = coupons.getJSONObject(i);
                if (id.equals(String.valueOf(coupon.getInt("id")))) {
                    String redemption = first(query, "token") + " " + id;
                    if (first(query, "do").equals("activateCoupon")) {
                        redeemed.add(redemption);
                    }
                    String page = fill("coupon", coupon.getString("title"), coupon.getString("teaser"));
                    return redeemed.contains(redemption)
                            ? page.replaceAll("<p><a href=\"cardapp:promptCouponActivation.*", "<p>Gutschein eingelöst</p>")
                            : page;
                }
            }
        }
        return null;
    }

    /** A page of stubs/server/data/pages with its title and text in place. */
    private String fill(String name, String title, String text) throws IOException {
        return read("pages/" + name + ".html").replace("{{title}}", htmlText(title)).replace("{{text}}", htmlText(text));
    }

    private JSONObject news(String base) throws IOException, JSONException {
        JSONArray items = new JSONArray(read("news.json"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (String key : new String[] {"link", "image"}) {
                if (item.has(key)) {
                    item.put(key, base + item.getString(key));
                }
            }
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject coupons(String base) throws IOException, JSONException {
        JSONArray coupons = new JSONArray(read("coupons.json"));
        JSONArray items = new JSONArray();
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            items.put(new JSONObject()
                    .put("title", coupon.getString("title"))
                    .put("teaser", coupon.getString("teaser"))
                    .put("link", base + "/pages/coupon/" + coupon.getInt("id"))
                    .put("image", base + coupon.getString("image")));
        }
        return new JSONObject().put("items", items);
    }

    /**
     * The offers of the cat[] categories within km of lat/lon, nearest first, at most limit; or,
     * with searchmore[angebot_old_id], the offer of that old id (none for an empty one).
     */
    private JSONArray results(String base, int km, Map<String, List<String>> query) throws JSONException {
        String oldId = first(query, "searchmore[angebot_old_id]");
        boolean byOldId = query.containsKey("searchmore[angebot_old_id]");
        boolean located = !first(query, "lat").isEmpty();
        double lat = located ? Double.parseDouble(first(query, "lat")) : 0;
        double lon = located ? Double.parseDouble(first(query, "lon")) : 0;
        List<String> categories = query.containsKey("cat[]") ? query.get("cat[]") : null;
        List<String> fields = query.containsKey("fields[]") ? query.get("fields[]") : new ArrayList<String>();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            double distance = located ? distanceKm(lat, lon, offer.getDouble("latitude"), offer.getDouble("longitude")) : 0;
            boolean match = !byOldId
                    ? (categories == null || categories.contains(offer.getString("segmentalias"))) && distance <= km
                    : oldId.equals(offer.getString("old_id"));
            if (match) {
                JSONObject result = offerJson(base, offer).put("distance", Math.round(distance * 100) / 100.0);
                for (String field : fields) {
                    if (offer.has(field)) {
                        result.put(field, offer.get(field));
                    }
                }
                found.add(result);
            }
        }
        found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        int limit = first(query, "limit").isEmpty() ? found.size() : Integer.parseInt(first(query, "limit"));
        return new JSONArray(found.subList(0, Math.min(limit, found.size())));
    }

    /** Places whose name and offers whose title hold the text, ignoring case. */
    private JSONArray suggestions(String base, String text) throws JSONException {
        JSONArray result = new JSONArray();
        String needle = text.trim().toLowerCase();
        if (needle.isEmpty()) {
            return result;
        }
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            String name = place.getString("title");
            if (name.toLowerCase().contains(needle)) {
                int count = 0;
                for (int j = 0; j < offers.length(); j++) {
                    if (offers.getJSONObject(j).getString("ort").equals(name)) {
                        count++;
                    }
                }
                result.put(new JSONObject().put("type", "place").put("title", name).put("ort", name)
                        .put("latitude", place.getDouble("latitude")).put("longitude", place.getDouble("longitude"))
                        .put("count", count));
            }
        }
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (offer.getString("title").toLowerCase().contains(needle)) {
                result.put(offerJson(base, offer).put("type", "offer").put("count", 1)
                        .put("address", offer.getString("strasse")).put("zipcode", offer.getString("zipcode"))
                        .put("shareOnFacebook", offer.getString("fb_like").equals("1") ? 1 : 0));
            }
        }
        return result;
    }

    private JSONObject offerJson(String base, JSONObject offer) throws JSONException {
        int id = offer.getInt("id");
        return new JSONObject()
                .put("id", id)
                .put("title", escapeHtml(offer.getString("title")))
                .put("segmentalias", offer.getString("segmentalias"))
                .put("url", base + "/pages/angebot/" + id)
                .put("jsonurl", base + "/api/angebot/" + id + ".json")
                .put("latitude", offer.getDouble("latitude"))
                .put("longitude", offer.getDouble("longitude"))
                .put("ort", offer.getString("ort"));
    }

    /**
     * Step 1: a known customer or card number with the AGB accepted gives its numbers; a card
     * without a customer number answers its card number for both.
     */
    private JSONObject checkCustomer(Map<String, List<String>> query) throws JSONException {
        String number = first(query, "kdNr");
        if (!first(query, "agb").equals("1")) {
            return refuse("Bitte akzeptiere die AGB.");
        }
        String card = cardOf(number);
        if (card == null) {
            return refuse("Die Kundennummer " + number + " ist uns nicht bekannt.");
        }
        String customer = customerOfCard(card);
        return new JSONObject().put("ok", "1").put("kd_nr", customer == null ? card : customer).put("card_nr", card);
    }

    /** Step 2: every personal field filled and a zip of five digits. */
    private JSONObject checkPersonalData(Map<String, List<String>> query) throws JSONException {
        for (String field : new String[] {"firstName", "lastName", "street", "streetNr", "zip", "location"}) {
            if (first(query, field).trim().isEmpty()) {
                return refuse("Bitte fülle alle Felder aus.");
            }
        }
        if (!first(query, "zip").matches("\\d{5}")) {
            return refuse("Die Postleitzahl muss fünf Ziffern haben.");
        }
        return new JSONObject().put("ok", "1");
    }

    /** Step 3: registers the card of the customer or card number, or a new card without one. */
    private JSONObject submitCard(Map<String, List<String>> query) throws JSONException {
        JSONObject check = checkPersonalData(query);
        if (!check.getString("ok").equals("1")) {
            return check;
        }
        String number = first(query, "kdNr");
        String card = number.isEmpty() ? String.valueOf(nextCardNumber.getAndIncrement()) : cardOf(number);
        if (card == null) {
            return refuse("Die Kundennummer " + number + " ist uns nicht bekannt.");
        }
        JSONObject holder = new JSONObject();
        for (String field : new String[] {"firstName", "lastName", "street", "streetNr", "zip", "location", "children", "deviceToken"}) {
            holder.put(field, first(query, field));
        }
        cards.put(card, holder);
        return new JSONObject().put("ok", "1").put("card_nr", card);
    }

    /** The card of a customer number, or the number itself where it is a known or issued card; else null. */
    private String cardOf(String number) throws JSONException {
        if (customers.has(number)) {
            return customers.getString(number);
        }
        return customerOfCard(number) != null || cards.containsKey(number) ? number : null;
    }

    private String customerOfCard(String card) throws JSONException {
        for (java.util.Iterator<String> keys = customers.keys(); keys.hasNext(); ) {
            String customer = keys.next();
            if (customers.getString(customer).equals(card)) {
                return customer;
            }
        }
        return null;
    }

    private static JSONObject refuse(String text) throws JSONException {
        return new JSONObject().put("ok", "0").put("text", text);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String htmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String escapeHtml(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case 'ä': out.append("&auml;"); break;
                case 'ö': out.append("&ouml;"); break;
                case 'ü': out.append("&uuml;"); break;
                case 'ß': out.append("&szlig;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<String, List<String>>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String key) {
        return query.containsKey(key) ? query.get(key).get(0) : "";
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes the body; JSON goes out as ASCII with \\u escapes, whatever charset the reader takes. */
    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        if (type.equals("application/json")) {
            StringBuilder ascii = new StringBuilder();
            for (char c : body.toCharArray()) {
                ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
            }
            body = ascii.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
