package com.giphy.sdk.ui.themes;

/**
 * Stand-in for the Giphy SDK's picker theme.
 */
public enum GPHTheme {
    Dark
}
