package com.giphy.sdk.ui;

import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.ui.themes.GPHTheme;

/**
 * Stand-in for the Giphy SDK's picker settings. The local picker (GiphyDialogFragment) uses the
 * content types; theme, flag and rating are taken and not used.
 */
public class GPHSettings {
    private GPHContentType[] types = GPHContentType.values();

    /** The theme; the local list has one look. */
    public void setTheme(GPHTheme theme) {
    }

    /** The content types offered. */
    public void setMediaTypeConfig(GPHContentType[] types) {
        this.types = types;
    }

    public void F(boolean flag) {
    }

    /** The content rating; local files have none. */
    public void setRating(RatingType rating) {
    }

    public GPHContentType[] getMediaTypeConfig() {
        return types;
    }
}
