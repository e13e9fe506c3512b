package com.giphy.sdk.core.models.enums;

/**
 * Stand-in for the Giphy SDK's content rating (the GIF service is outside code).
 */
public enum RatingType {
    g
}
