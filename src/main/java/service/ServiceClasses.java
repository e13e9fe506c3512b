package service;

import app.generator.VideoGeneratorActivity;

/**
 * The screen that follows an export, and the service that does it.
 */
public final class ServiceClasses {
    public static final Class<?> workerService = VideoGeneratorActivity.class;
    public static final Class<?> videoEditorTask = VideoEditorService.class;

    private ServiceClasses() {
    }
}
