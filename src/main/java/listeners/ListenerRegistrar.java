package listeners;

/**
 * Takes listeners for analytics events.
 */
public interface ListenerRegistrar {
    void register(AnalyticsEventListener listener);
}
