package com.melvotro.models;

/**
 * A tile of the favourites grid: the own position (type id 1), the hint shown without
 * favourites (2) or a stored favourite (3).
 */
public class FavoriteItem {

	private String type;
	private Integer typeId;
	/**
	 * Ignoring case, maps position to 1, favHint to 2 and favorit to 3.
	 */
	public void setType(String type) {
		this.type = type;
		if(type.equalsIgnoreCase("position"))
			typeId = 1;
		if(type.equalsIgnoreCase("favHint"))
			typeId = 2;
		if(type.equalsIgnoreCase("favorit"))
			typeId = 3;
	}
	public String getType() {
		return type;
	}
	public Integer getTypeId() {
		return typeId;
	}

	private String text;
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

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

	private String favId;
	public String getFavId() {
		return favId;
	}
	public void setFavId(String favId) {
		this.favId = favId;
	}

	private String url;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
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
}
