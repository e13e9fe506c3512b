package events;

import android.os.Bundle;

/**
 * Receives a named event with its params.
 */
public interface EventListener {
    void onEvent(String name, Bundle params);
}
