package connector;

import android.os.Bundle;

/**
 * The analytics service as the app sees it: listeners registered per origin, events logged under
 * an origin. The service itself is outside code.
 */
public interface AnalyticsApi {

    /** Registers the listener for the origin; returns null when the origin is refused. */
    Registration registerListener(String origin, MessageListener listener);

    /** Logs an event under the origin; registered listeners get it as a message. */
    void logEvent(String origin, String name, Bundle params);

    /** A listener's registration with the service. */
    interface Registration {
        void unregister();
    }

    /** Receives the service's messages, e.g. logged events as {"name", "params" with "_o"}. */
    interface MessageListener {
        void onMessage(int messageCode, Bundle message);
    }
}
