package analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import connector.AnalyticsApi;
import connector.InMemoryAnalytics;
import events.EventPublisher;
import providers.DeferredProvider;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorTest {

    private final InMemoryAnalytics analytics = new InMemoryAnalytics();
    private final DeferredProvider<AnalyticsApi> provider = new DeferredProvider<>();
    /** Every event analytics got, as "name/origin". */
    private final List<String> logged = new ArrayList<>();
    /** What the app's listeners heard. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void watchAnalytics() {
        analytics.registerListener("watch", (code, message) -> logged.add(
                message.getString("name") + "/" + message.getBundle("params").getString("_o")));
    }

    @Test
    public void keepsEarlyListenersAndPublishersThenRoutesByOrigin() {
        AnalyticsConnector connector = new AnalyticsConnector(provider);
        EventPublisher publisher = connector.getEventPublisher();
        connector.getListenerRegistrar().register((name, params) -> heard.add("early " + name));
        publisher.publish("before", new Bundle());

        provider.provide(analytics);
        connector.getListenerRegistrar().register((name, params) -> heard.add("late " + name));
        Bundle params = new Bundle();
        params.putString("screen", "editor");
        analytics.logEvent("app", "opened", params);
        publisher.publish("export", new Bundle());

        // "before" had no analytics to go to; the "clx" echo of "export" is not the listeners'.
        assertEquals(Arrays.asList("early opened", "late opened"), heard);
        assertEquals(Arrays.asList("opened/app", "export/clx"), logged);

        // Throttled: a second event within 500 ms is dropped, one after it passes.
        publisher.publish("dropped", null);
        SystemClock.sleep(500);
        publisher.publish("share", null);
        assertEquals(Arrays.asList("opened/app", "export/clx", "share/clx"), logged);
    }

    @Test
    public void fallsBackToCrashOriginAndKeepsOwnPartsWhenBothRefused() {
        // "clx" taken: connected under "crash"; analytics already there when the connector starts.
        analytics.registerListener("clx", (code, message) -> { });
        provider.provide(analytics);
        AnalyticsConnector connector = new AnalyticsConnector(provider);
        connector.getListenerRegistrar().register((name, params) -> heard.add(name));
        analytics.logEvent("app", "opened", null);
        connector.getEventPublisher().publish("export", null);
        assertEquals(Arrays.asList("opened"), heard);
        assertEquals(Arrays.asList("opened/app", "export/clx"), logged);

        // "crash" taken too: the constructor's registrar and publisher stay in use.
        analytics.registerListener("crash", (code, message) -> { });
        DeferredProvider<AnalyticsApi> later = new DeferredProvider<>();
        List<String> host = new ArrayList<>();
        AnalyticsConnector refused = new AnalyticsConnector(later,
                listener -> host.add("registered"), (event, p) -> host.add("published " + event));
        later.provide(analytics);
        refused.getListenerRegistrar().register((name, params) -> heard.add(name));
        refused.getEventPublisher().publish("share", null);
        assertEquals(Arrays.asList("registered", "published share"), host);
    }
}
