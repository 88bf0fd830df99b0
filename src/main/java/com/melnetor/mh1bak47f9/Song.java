/*
 * A plain holder for one track's title, artist, two image addresses and time, all public and
 * mutable. The constructor only assigns them, with no checks, so any of them may be null.
 */
package com.melnetor.mh1bak47f9;

/**
 * One track of the station: what plays now or played before. The fields are read directly.
 */
public class Song {
    public String title;
    public String artist;
    public String imageUrl;
    public String bigImageUrl;
    public String time;

    public Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
        this.time = time;
    }
}
