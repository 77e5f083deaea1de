/*
 * Carries one feed item's text, link, image, dates and author, and defines equality and hashing by
 * a single key taken from guid or link.
 */
package com.brirolia.rss;

import java.util.Date;

/**
 * One item of a feed. Two items are equal when they have the same guid or, without a guid, the
 * same link.
 */
public class RssItem {
    private String title;
    private String link;
    private String guid;
    private String content;
    private String imageUrl;
    /**
     * Kept as given, beside the parsed date, and shown as-is in RSSViewerActivity's rows.
     */
    private String dateText;
    private Date date;
    private String author;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * guid wins over link. Two items with guid "g1" are equal even when their links differ.
     */
    private String key() {
        return guid != null ? guid : link;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RssItem))
            return false;
        String k = key();
        // With a null key only identity counts, so two items without guid and link never compare
        // equal.
        return k != null ? k.equals(((RssItem) o).key()) : this == o;
    }

    @Override
    public int hashCode() {
        String k = key();
        // Matches equals: keyed items hash by the key string and keyless ones by identity, so both
        // behave correctly in a HashSet or HashMap.
        return k != null ? k.hashCode() : System.identityHashCode(this);
    }
}
