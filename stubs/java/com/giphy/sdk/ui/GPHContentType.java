package com.giphy.sdk.ui;

/**
 * Stand-in for the Giphy SDK's content type; the local picker (GiphyDialogFragment) has files
 * for gif and sticker only.
 */
public enum GPHContentType {
    recents, emoji, sticker, text, gif
}
