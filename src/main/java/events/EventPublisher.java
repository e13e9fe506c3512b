package events;

import android.os.Bundle;

/**
 * Publishes a named event with its params.
 */
public interface EventPublisher {
    void publish(String event, Bundle params);
}
