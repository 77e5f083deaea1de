/*
 * Collects one fetched feed: the items, feed-level title, description, image, build date, base URL
 * and an images flag. It also keeps four settings of the owning publication, fixed at
 * construction. A loader fills it, and RSSViewerActivity then reads getItems.
 */
package com.brirolia.rss;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A feed as RssFeedLoader fills it, with the settings of the publication that it belongs to.
 */
public class RssFeed {
    /**
     * getItems returns this same list, not a copy. Callers therefore see later clearItems or
     * addItem calls and can change the list themselves.
     */
    private final List<RssItem> items = new ArrayList<RssItem>();
    private final String dateFormat;
    private final String linkReplacement;
    private final boolean dateIgnored;
    private final String cookie;
    private String title;
    private String description;
    private String imageUrl;
    private Date lastBuildDate;
    private String baseUrl;
    /**
     * Stays false until setHasImages is called.
     */
    private boolean hasImages;

    /**
     * A null cookie is sent as an empty one.
     */
    public RssFeed(String dateFormat, String linkReplacement, boolean dateIgnored, String cookie) {
        this.dateFormat = dateFormat;
        this.linkReplacement = linkReplacement;
        this.dateIgnored = dateIgnored;
        // Because null is mapped here, getCookie never returns null.
        this.cookie = cookie == null ? "" : cookie;
    }

    public List<RssItem> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(RssItem item) {
        items.add(item);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLastBuildDate(Date lastBuildDate) {
        this.lastBuildDate = lastBuildDate;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean hasImages() {
        return hasImages;
    }

    public void setHasImages(boolean hasImages) {
        this.hasImages = hasImages;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getLinkReplacement() {
        return linkReplacement;
    }

    public boolean isDateIgnored() {
        return dateIgnored;
    }

    public String getCookie() {
        return cookie;
    }
}
