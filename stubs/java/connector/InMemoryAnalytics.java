// Stands in for the analytics service (outside code) behind connector.AnalyticsApi: in-memory,
// one listener per origin, a taken origin refused (null); each logged event is delivered at once,
// on the caller's thread, to every registered listener as onMessage(EVENT_LOGGED,
// Bundle{"name": name, "params": Bundle with the params plus "_o": origin}).
package connector;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory analytics service.
 */
public class InMemoryAnalytics implements AnalyticsApi {

    /** Message code of a logged event. */
    public static final int EVENT_LOGGED = 1;

    private final Map<String, MessageListener> listeners = new LinkedHashMap<>();

    @Override
    public synchronized Registration registerListener(String origin, MessageListener listener) {
        if (listeners.containsKey(origin)) {
            return null;
        }
        listeners.put(origin, listener);
        return () -> unregister(origin, listener);
    }

    private synchronized void unregister(String origin, MessageListener listener) {
        if (listeners.get(origin) == listener) {
            listeners.remove(origin);
        }
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        List<MessageListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.values());
        }
        for (MessageListener listener : targets) {
            // Each listener gets its own copy, so one cannot change what the next sees.
            Bundle withOrigin = params == null ? new Bundle() : new Bundle(params);
            withOrigin.putString("_o", origin);
            Bundle message = new Bundle();
            message.putString("name", name);
            message.putBundle("params", withOrigin);
            listener.onMessage(EVENT_LOGGED, message);
        }
    }
}
