package app.generator;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the helpers that are called without one.
 */
public class EditorApp extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
