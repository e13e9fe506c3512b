// Stands in for the analytics service (outside code) behind Firebase's
// com.google.firebase.analytics.connector.AnalyticsConnector: in-memory, one listener per origin, a
// taken origin refused (null); each logged event is delivered at once, on the caller's thread, to
// every registered listener as onMessageTriggered(EVENT_LOGGED, Bundle{"name": name, "params":
// Bundle with the params plus "_o": origin}). What the app does not call (user properties, a
// listener's event-name filter) is not served: UnsupportedOperationException.
package connector;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory analytics service.
 */
public class InMemoryAnalytics implements AnalyticsConnector {

    /** Message code of a logged event. */
    public static final int EVENT_LOGGED = 1;

    private final Map<String, AnalyticsConnectorListener> listeners = new LinkedHashMap<>();

    @Override
    public synchronized AnalyticsConnectorHandle registerAnalyticsConnectorListener(
            String origin, AnalyticsConnectorListener listener) {
        if (listeners.containsKey(origin)) {
            return null;
        }
        listeners.put(origin, listener);
        return new AnalyticsConnectorHandle() {
            @Override
            public void unregister() {
                InMemoryAnalytics.this.unregister(origin, listener);
            }

            @Override
            public void registerEventNames(Set<String> eventNames) {
                throw new UnsupportedOperationException("event-name filter");
            }

            @Override
            public void unregisterEventNames() {
                throw new UnsupportedOperationException("event-name filter");
            }
        };
    }

    private synchronized void unregister(String origin, AnalyticsConnectorListener listener) {
        if (listeners.get(origin) == listener) {
            listeners.remove(origin);
        }
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        List<AnalyticsConnectorListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.values());
        }
        for (AnalyticsConnectorListener listener : targets) {
            // Each listener gets its own copy, so one cannot change what the next sees.
            Bundle withOrigin = params == null ? new Bundle() : new Bundle(params);
            withOrigin.putString("_o", origin);
            Bundle message = new Bundle();
            message.putString("name", name);
            message.putBundle("params", withOrigin);
            listener.onMessageTriggered(EVENT_LOGGED, message);
        }
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        throw new UnsupportedOperationException("user properties");
    }

    @Override
    public Map<String, Object> getUserProperties(boolean includeInternal) {
        throw new UnsupportedOperationException("user properties");
    }

    @Override
    public int getMaxUserProperties(String origin) {
        throw new UnsupportedOperationException("user properties");
    }

    @Override
    public void setConditionalUserProperty(ConditionalUserProperty property) {
        throw new UnsupportedOperationException("user properties");
    }

    @Override
    public void clearConditionalUserProperty(String name, String clearEventName, Bundle params) {
        throw new UnsupportedOperationException("user properties");
    }

    @Override
    public List<ConditionalUserProperty> getConditionalUserProperties(
            String origin, String namePrefix) {
        throw new UnsupportedOperationException("user properties");
    }
}
