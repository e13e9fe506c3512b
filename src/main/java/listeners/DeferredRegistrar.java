package listeners;

/**
 * The registrar while there is no analytics: it delivers nothing. AnalyticsConnector keeps the
 * listeners registered meanwhile and replays them once analytics is available.
 */
public class DeferredRegistrar implements ListenerRegistrar {

    @Override
    public void register(AnalyticsEventListener listener) {
        // Kept by AnalyticsConnector's pending list, not here.
    }
}
