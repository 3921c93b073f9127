package com.torvalin.djngelaburlangit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a playlist.
 */
class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in R.array.Audio571737_track_types.
     */
    enum Type {
        AUDIO, LIVE_STREAM, M3U, PLS;

        /** @return Whether the track is a live stream */
        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** @return Whether the track is a playlist that is expanded into its entries */
        boolean isPlaylist() {
            return this == M3U || this == PLS;
        }

        /**
         * @param name The type as named in the track types: audio, stream, m3u or pls
         * @return The type, AUDIO for any other name
         */
        static Type fromName(String name) {
            if ("stream".equalsIgnoreCase(name))
                return LIVE_STREAM;
            if ("m3u".equalsIgnoreCase(name))
                return M3U;
            if ("pls".equalsIgnoreCase(name))
                return PLS;
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    String uri;
    String title;
    String artist;
    String album;
    String year;
    String description;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** @return The item that stands for no track */
    static AudioItem empty() {
        return EMPTY;
    }

    /** @return Whether both items are the same track */
    static boolean same(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** @return The URI without surrounding white space and trailing slashes */
    static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    /** @return Whether the track is fetched from a server */
    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** @return Whether the track is a file in the app's assets */
    boolean isAsset() {
        return uri != null && !uri.contains(":") && !uri.startsWith("/");
    }

    /** @return Whether the track can be downloaded into the cache */
    boolean isDownloadable() {
        return isRemote() && !type.isLiveStream() && !type.isPlaylist();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem))
            return false;
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(year, item.year) && ObjectUtils.equal(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
        parcel.writeString(description);
        parcel.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), null, Type.AUDIO);
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            item.description = parcel.readString();
            item.type = Type.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
