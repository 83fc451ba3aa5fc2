/*
 * Data holder for one news feed entry: its type, title, description, link, publication date as
 * text, and an optional thumbnail. The thumbnail can be given as a URL or decoded from an app
 * resource. hasThumbnail turns true only when a resource bitmap is set, so setting a URL alone
 * leaves it false.
 */
package com.melvotro.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class NewsItem {

	// Initializer
	public NewsItem() {
		hasThumbnail = false;
	}

	private Integer typeId; 
	/**
	 * Maps the type name case-insensitively to 0 headline, 1 news, 2 digicard or 3 coupons. An
	 * unknown name leaves typeId unchanged, which is null if it was never set, and a null argument
	 * throws NullPointerException.
	 */
	public void setType(String type) {
		if(type.equalsIgnoreCase("headline"))
			typeId = 0;
		if(type.equalsIgnoreCase("news"))
			typeId = 1;
		if(type.equalsIgnoreCase("digicard"))
			typeId = 2;
		if(type.equalsIgnoreCase("coupons"))
			typeId = 3;
	}
	public Integer getTypeId() {
		return typeId;
	}

	private String title;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	private String description;
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	private String link;
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	
	private String pubDate;
	public String getDate() {
		return pubDate;
	}
	public void setDate(String date) {
		this.pubDate = date;
	}
	
	private Bitmap thumbnail;
	private boolean hasThumbnail;
	private String thumbnailUrl;
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String url) {
		this.thumbnailUrl = url;
	}
	public void setThumbnailFromResource(Resources res, int id){
		Bitmap b = BitmapFactory.decodeResource(res, id);
		hasThumbnail = true;
		thumbnail = b;
	}
	public Bitmap getThumbnail() {
		return thumbnail;
	}
	public boolean hasThumbnail() {
		return hasThumbnail;
	}
}
