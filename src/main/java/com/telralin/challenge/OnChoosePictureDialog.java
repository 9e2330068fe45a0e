/*
 * Callback reporting the picture source a user chose: camera, library or Facebook.
 */
package com.telralin.challenge;

public interface OnChoosePictureDialog {

    void onChoseFromCamera();

    void onChoseFromLibrary();

    void onChoseFromFacebook();
}
