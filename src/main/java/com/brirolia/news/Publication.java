/*
 * Holds one publication's settings from the shipped list, plus the user's favorite flag and use
 * count, and carries them between screens as a Parcelable. The ten list fields are final and set
 * once by the public constructor. Only favorite and useCount change afterwards, through their
 * setters. writeToParcel and the private Parcel constructor must handle the same twelve values in
 * the same order, or every value after the first mismatch lands in the wrong field.
 */
package com.brirolia.news;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One publication of the shipped list. Null marks a field that the list leaves empty; the favorite
 * flag and the use count are the user's own and come from PublicationStore.
 */
public class Publication implements Parcelable {
    private final String id;
    private final String title;
    private final String subtitle;
    private final String url;
    private final String rssUrl;
    private final String dateFormat;
    private final String linkReplacement;
    private final boolean dateIgnored;
    private final boolean desktopUserAgent;
    private final String cookie;
    /**
     * Neither constructor's list arguments set this. It stays false until setFavorite is called or
     * a Parcel restores it.
     */
    private boolean favorite;
    private int useCount;

    public Publication(String id, String title, String subtitle, String url, String rssUrl,
                       String dateFormat, String linkReplacement, boolean dateIgnored,
                       boolean desktopUserAgent, String cookie) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.rssUrl = rssUrl;
        this.dateFormat = dateFormat;
        this.linkReplacement = linkReplacement;
        this.dateIgnored = dateIgnored;
        this.desktopUserAgent = desktopUserAgent;
        this.cookie = cookie;
    }

    /**
     * Reads the ten list fields in the order writeToParcel writes them, with booleans as ints
     * where any non-zero value means true. It then reads favorite and useCount, which the
     * delegated constructor leaves at false and 0.
     */
    private Publication(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readInt() != 0, in.readInt() != 0,
                in.readString());
        favorite = in.readInt() != 0;
        useCount = in.readInt();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null when the publication has no feed.
     */
    public String getRssUrl() {
        return rssUrl;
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

    public boolean useDesktopUserAgent() {
        return desktopUserAgent;
    }

    public String getCookie() {
        return cookie;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    @Override
    public int describeContents() {
        // Only strings and ints are written, with no file descriptors, so there are no special
        // contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(url);
        dest.writeString(rssUrl);
        dest.writeString(dateFormat);
        dest.writeString(linkReplacement);
        dest.writeInt(dateIgnored ? 1 : 0);
        dest.writeInt(desktopUserAgent ? 1 : 0);
        dest.writeString(cookie);
        // These two are written after cookie, so the Parcel constructor reads them last, once
        // this(...) has consumed the first ten values.
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(useCount);
    }

    /**
     * Android uses this to rebuild a Publication from a Parcel, for example when RSSViewerActivity
     * reads it with getParcelableExtra.
     */
    public static final Creator<Publication> CREATOR = new Creator<Publication>() {
        @Override
        public Publication createFromParcel(Parcel in) {
            return new Publication(in);
        }

        @Override
        public Publication[] newArray(int size) {
            return new Publication[size];
        }
    };
}
