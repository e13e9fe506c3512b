package com.giphy.sdk.core.models;

import java.io.File;

/**
 * Stand-in for the Giphy SDK's Media (the GIF service is outside code): a picked item, with its
 * id, its type ("gif" or "sticker") and the local file it came from.
 */
public class Media {
    private final String id;
    private final String type;
    private final File file;

    public Media(String id, String type, File file) {
        this.id = id;
        this.type = type;
        this.file = file;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
