package events;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import listeners.AnalyticsEventListener;
import listeners.ListenerRegistrar;

/**
 * Keeps the registered listeners and hands each event to all of them, in registration order.
 */
public class ListenerRegistry implements ListenerRegistrar, EventListener {

    // Copy-on-write: events may arrive on the service's thread while listeners are added.
    private final List<AnalyticsEventListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(AnalyticsEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onEvent(String name, Bundle params) {
        for (AnalyticsEventListener listener : listeners) {
            listener.onEvent(name, params);
        }
    }
}
