package events;

import android.os.Bundle;

import connector.AnalyticsApi;

/**
 * Publishes events to analytics under the origin "clx", so they come back from analytics to the
 * "clx" listener rather than to the app's listeners.
 */
public class AnalyticsBridge implements EventPublisher {

    private final AnalyticsApi analytics;

    public AnalyticsBridge(AnalyticsApi analytics) {
        this.analytics = analytics;
    }

    @Override
    public void publish(String event, Bundle params) {
        analytics.logEvent("clx", event, params);
    }
}
