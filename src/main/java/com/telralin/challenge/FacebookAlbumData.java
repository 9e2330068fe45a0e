/*
 * Holds one Facebook album for the album grid: its id, name and cover image URL, plus cover photo,
 * count and link fields that FacebookAlbumActivity always fills with empty strings.
 */
package com.telralin.challenge;

public class FacebookAlbumData {

    String album_id;
    String album_cover_photo;
    String album_count;
    String album_link;
    String album_name;
    /**
     * The full image URL that FacebookAlbumsAdapter passes to the image loader, unlike
     * album_cover_photo, which stays empty.
     */
    String album_cover_photo_path;

    /**
     * The arguments follow the field order, with the name fifth and the cover URL sixth; all six
     * are Strings, so the compiler will not catch a swapped argument.
     */
    public FacebookAlbumData(String album_id, String album_cover_photo, String album_count, String album_link, String album_name, String album_cover_photo_path) {
        this.album_id = album_id;
        this.album_cover_photo = album_cover_photo;
        this.album_count = album_count;
        this.album_link = album_link;
        this.album_name = album_name;
        this.album_cover_photo_path = album_cover_photo_path;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public String getAlbum_cover_photo() {
        return album_cover_photo;
    }

    public void setAlbum_cover_photo(String album_cover_photo) {
        this.album_cover_photo = album_cover_photo;
    }

    public String getAlbum_count() {
        return album_count;
    }

    public void setAlbum_count(String album_count) {
        this.album_count = album_count;
    }

    public String getAlbum_link() {
        return album_link;
    }

    public void setAlbum_link(String album_link) {
        this.album_link = album_link;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }

    public String getAlbum_cover_photo_path() {
        return album_cover_photo_path;
    }

    public void setAlbum_cover_photo_path(String album_cover_photo_path) {
        this.album_cover_photo_path = album_cover_photo_path;
    }
}
