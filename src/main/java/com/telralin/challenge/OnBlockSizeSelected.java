/*
 * Callback through which a chosen block size is handed back as a string.
 */
package com.telralin.challenge;

public interface OnBlockSizeSelected {

    void onBlockSizeSelected(String blockSize);
}
