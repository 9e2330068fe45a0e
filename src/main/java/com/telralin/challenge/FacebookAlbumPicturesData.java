/*
 * Holds one album photo: its Graph API id, a link field that FacebookAlbumPicturesActivity leaves
 * empty, and the image URL the grid loads. It is Serializable so it can travel as the
 * "facebookpictureobj" intent extra from the pictures screen, through the albums screen, to their
 * caller.
 */
package com.telralin.challenge;

import java.io.Serializable;

public class FacebookAlbumPicturesData implements Serializable {

    String album_picture_id;
    String album_picture_link;
    /**
     * Carries the access token inside the URL, so the image can be loaded directly from this
     * string.
     */
    String album_picture_image_link;

    public FacebookAlbumPicturesData(String album_picture_id, String album_picture_link, String album_picture_image_link) {
        this.album_picture_id = album_picture_id;
        this.album_picture_link = album_picture_link;
        this.album_picture_image_link = album_picture_image_link;
    }

    public String getAlbum_picture_id() {
        return album_picture_id;
    }

    public void setAlbum_picture_id(String album_picture_id) {
        this.album_picture_id = album_picture_id;
    }

    public String getAlbum_picture_link() {
        return album_picture_link;
    }

    public void setAlbum_picture_link(String album_picture_link) {
        this.album_picture_link = album_picture_link;
    }

    public String getAlbum_picture_image_link() {
        return album_picture_image_link;
    }

    public void setAlbum_picture_image_link(String album_picture_image_link) {
        this.album_picture_image_link = album_picture_image_link;
    }
}
