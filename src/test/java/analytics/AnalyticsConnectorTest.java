package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import connector.InMemoryAnalytics;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorTest {

    private final InMemoryAnalytics analytics = new InMemoryAnalytics();
    /** Run when the host hands analytics in. */
    private final List<Runnable> arrival = new ArrayList<>();
    /** Every event analytics got, as "name/origin". */
    private final List<String> logged = new ArrayList<>();
    /** The breadcrumbs the app's handlers got. */
    private final List<String> heard = new ArrayList<>();

    private static String crumb(String name, String origin) {
        return "$A$:{\"name\":\"" + name + "\",\"parameters\":{\"_o\":\"" + origin + "\"}}";
    }

    @Before
    public void watchAnalytics() {
        analytics.registerAnalyticsConnectorListener("watch", (code, message) -> logged.add(
                message.getString("name") + "/" + message.getBundle("params").getString("_o")));
    }

    @Test
    public void keepsEarlyHandlersAndPublishersThenRoutesByOrigin() {
        AnalyticsConnector connector = new AnalyticsConnector(
                handler -> arrival.add(() -> handler.handle(() -> analytics)));
        AnalyticsEventLogger publisher = connector.getEventPublisher();
        connector.getListenerRegistrar().registerBreadcrumbHandler(heard::add);
        publisher.logEvent("before", new Bundle());

        arrival.forEach(Runnable::run);
        analytics.logEvent("app", "opened", null);
        long start = System.nanoTime();
        publisher.logEvent("_ae", null);

        // "before" had no analytics to go to; the "clx" echo of "_ae" ends the publisher's wait for
        // it at once (no 500 ms) and is not the handlers'.
        assertTrue(System.nanoTime() - start < 500_000_000L);
        assertEquals(Arrays.asList(crumb("opened", "app")), heard);
        assertEquals(Arrays.asList("opened/app", "_ae/clx"), logged);
    }

    @Test
    public void fallsBackToCrashOriginAndKeepsOwnPartsWhenBothRefused() {
        // "clx" taken: connected under "crash"; analytics already there when the connector starts.
        analytics.registerAnalyticsConnectorListener("clx", (code, message) -> { });
        AnalyticsConnector connector =
                new AnalyticsConnector(handler -> handler.handle(() -> analytics));
        connector.getListenerRegistrar().registerBreadcrumbHandler(heard::add);
        analytics.logEvent("app", "opened", null);
        connector.getEventPublisher().logEvent("_ae", null);
        assertEquals(Arrays.asList(crumb("opened", "app")), heard);
        assertEquals(Arrays.asList("opened/app", "_ae/clx"), logged);

        // "crash" taken too: the constructor's registrar and publisher stay in use.
        analytics.registerAnalyticsConnectorListener("crash", (code, message) -> { });
        List<String> host = new ArrayList<>();
        AnalyticsConnector refused = new AnalyticsConnector(
                handler -> arrival.add(() -> handler.handle(() -> analytics)),
                handler -> host.add("registered"), (event, p) -> host.add("published " + event));
        arrival.forEach(Runnable::run);
        refused.getListenerRegistrar().registerBreadcrumbHandler(heard::add);
        refused.getEventPublisher().logEvent("share", null);
        assertEquals(Arrays.asList("registered", "published share"), host);
    }
}
