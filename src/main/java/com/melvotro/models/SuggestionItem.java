/*
 * One entry of the typing suggestions, filled through setters. setType keeps the raw string and
 * derives the numeric type id, which isAngebot then tests; the remaining fields are plain values.
 */
package com.melvotro.models;

/**
 * A suggestion while typing: an offer (type id 1) or a place (type id 2).
 */
public class SuggestionItem {

	private String type;
	/**
	 * Null until setType matches a name; a later setType with another value updates type but
	 * leaves the earlier id in place.
	 */
	private Integer typeId;
	/**
	 * Ignoring case, maps offer to 1 and place to 2, as the suggestions API names them.
	 */
	public void setType(String type) {
		this.type = type;
		// type must not be null, since equalsIgnoreCase is called on it.
		if(type.equalsIgnoreCase("offer"))
			typeId = 1;
		if(type.equalsIgnoreCase("place"))
			typeId = 2;
	}
	public String getType() {
		return type;
	}
	public Integer getTypeId() {
		return typeId;
	}
	public boolean isAngebot() {
		// The null check comes first because comparing an unset Integer with 1 would unbox null
		// and throw NullPointerException.
		return typeId != null && typeId == 1;
	}

	private String title;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	private String city;
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Boxed, so a missing coordinate can stay null instead of 0.0.
	 */
	private Double latitude;
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	private Double longitude;
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	private int count;
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * A primitive, so it reads 0 when never set.
	 */
	private int angebotId;
	public int getAngebotId() {
		return angebotId;
	}
	public void setAngebotId(int angebotId) {
		this.angebotId = angebotId;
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
	public void setJsonUrl(String jsonUrl) {
		this.jsonUrl = jsonUrl;
	}

	private String address;
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	private String zipcode;
	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	private boolean sharing;
	public boolean getSharing() {
		return sharing;
	}
	public void setSharing(boolean sharing) {
		this.sharing = sharing;
	}
}
