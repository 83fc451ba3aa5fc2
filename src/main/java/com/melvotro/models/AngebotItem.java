/*
 * Holds one search-result row, filled through setters. setType turns the type string into the
 * numeric type id, and getSegmentId maps the segment alias through a fixed table; the other fields
 * are plain get/set pairs.
 */
package com.melvotro.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of the search results: an offer (type id 1) or a category header (type id 2).
 */
public class AngebotItem {

	/**
	 * Segment alias to numeric id: 1 for the first, then 5 to 50 in steps of five.
	 */
	private static final Map<String, Integer> SEGMENT_IDS = new HashMap<String, Integer>();

	static {
		SEGMENT_IDS.put("freizeiteinrichtungen", 1);
		SEGMENT_IDS.put("sport_wellness", 5);
		SEGMENT_IDS.put("buehnen_kinos", 10);
		SEGMENT_IDS.put("museen", 15);
		SEGMENT_IDS.put("gastro", 20);
		SEGMENT_IDS.put("events", 25);
		SEGMENT_IDS.put("reisen_touristik", 30);
		SEGMENT_IDS.put("auto_transport", 35);
		SEGMENT_IDS.put("bildung_unterricht", 40);
		SEGMENT_IDS.put("dienstleistungen", 45);
		SEGMENT_IDS.put("sonstiges", 50);
	}

	/**
	 * Stays null when setType is never called or gets a string other than the two; the two ifs
	 * cannot both match, so their order does not matter.
	 */
	private Integer typeId;
	/**
	 * Ignoring case, maps angebot to 1 and headline to 2.
	 */
	public void setType(String type) {
		if(type.equalsIgnoreCase("angebot"))
			typeId = 1;
		if(type.equalsIgnoreCase("headline"))
			typeId = 2;
	}
	public Integer getTypeId() {
		return typeId;
	}

	private String segmentalias;
	public void setSegmentalias(String segmentalias) {
		this.segmentalias = segmentalias;
	}
	/**
	 * The id of the segment alias; 0 for an unknown one.
	 */
	public Integer getSegmentId() {
		// A null alias, when setSegmentalias was never called, also misses in the HashMap and
		// gives 0.
		Integer id = SEGMENT_IDS.get(segmentalias);
		return id == null ? 0 : id;
	}

	private int angebotId;
	public int getAngebotId() {
		return angebotId;
	}
	/**
	 * Fills angebotId although the setter's name differs from the getter's.
	 */
	public void setId(int id) {
		this.angebotId = id;
	}

	private String title;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	private double distance;
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	/**
	 * The distance rounded up to a whole number.
	 */
	public int getDistanceCeiled() {
		// Example: 2.1 gives 3, 3.0 stays 3, and -0.5 gives 0.
		return (int) Math.ceil(distance);
	}

	private String url;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	private String jsonUrl;
	public String getJsonUrl() {
		return jsonUrl;
	}
	/**
	 * Sets jsonUrl; note the lower-case u in this setter's name.
	 */
	public void setJsonurl(String jsonUrl) {
		this.jsonUrl = jsonUrl;
	}

	private double latitude;
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	private double longitude;
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	private String address;
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	private String ort;
	public String getOrt() {
		return ort;
	}
	public void setOrt(String ort) {
		this.ort = ort;
	}

	private boolean sharing;
	public boolean getSharing() {
		return sharing;
	}
	public void setSharing(boolean sharing) {
		this.sharing = sharing;
	}
}
