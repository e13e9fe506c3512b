package events;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import logging.Logger;

/**
 * Passes events on to its delegate at most once per interval; an event published less than the
 * interval after the last one passed on is dropped (never delayed, so callers never block). It is
 * also the listener for its own events echoed back by analytics (origin "clx"): taking them keeps
 * them from the app's listeners, and the throttle needs nothing from them.
 */
public class ThrottledPublisher implements EventPublisher, EventListener {

    private final EventPublisher delegate;
    private final long intervalNanos;
    private long nextAllowedNanos = Long.MIN_VALUE;

    public ThrottledPublisher(EventPublisher delegate, long interval, TimeUnit unit) {
        this.delegate = delegate;
        this.intervalNanos = unit.toNanos(interval);
    }

    @Override
    public void publish(String event, Bundle params) {
        synchronized (this) {
            long now = SystemClock.elapsedRealtimeNanos();
            if (now < nextAllowedNanos) {
                Logger.getLogger().verbose("Throttled; dropped event " + event);
                return;
            }
            nextAllowedNanos = now + intervalNanos;
        }
        delegate.publish(event, params);
    }

    @Override
    public void onEvent(String name, Bundle params) {
        Logger.getLogger().verbose("Analytics echoed event " + name);
    }
}
