/*
 * Bridges Crashlytics to a Firebase Analytics connector that may only become available later
 * through a Deferred. Until then, listeners go to a disabled breadcrumb source, where they are
 * also queued, and events go to an unavailable logger. When the deferred fires, an
 * AnalyticsMessageListener is registered under origin "clx", or "crash" as a fallback. Queued
 * listeners are then replayed into a BreadcrumbAnalyticsEventReceiver, and a blocking logger is
 * swapped in. The wrappers from getEventPublisher and getListenerRegistrar read the volatile
 * fields on each call, so they follow the swap, and the queue and the swap share the lock on this.
 */
package analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.firebase.analytics.connector.AnalyticsConnector.AnalyticsConnectorHandle;

import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.BlockingAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.BreadcrumbAnalyticsEventReceiver;
import com.google.firebase.crashlytics.internal.analytics.CrashlyticsOriginAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.UnavailableAnalyticsEventLogger;

import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;
import com.google.firebase.crashlytics.internal.breadcrumbs.DisabledBreadcrumbSource;

import com.google.firebase.crashlytics.internal.Logger;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

public class AnalyticsConnector {

  /**
   * Source of the analytics connector; subscribed to once, from the constructor.
   */
  private final Deferred<com.google.firebase.analytics.connector.AnalyticsConnector>
      analyticsProvider;
  /**
   * Volatile so that forwarding lambdas see the replacement written in onAnalyticsAvailable
   * without taking the lock.
   */
  private volatile BreadcrumbSource registrar;
  /**
   * Volatile for the same reason as registrar; it is replaced only when listener registration
   * succeeds.
   */
  private volatile AnalyticsEventLogger eventPublisher;
  /**
   * Listeners received while the registrar is still disabled; accessed only under the lock on this
   * and never cleared.
   */
  private final List<BreadcrumbHandler> pendingListeners;

  /** Returns a publisher that forwards events to the current publisher. */
  public AnalyticsEventLogger getEventPublisher() {
    // The lambda reads eventPublisher on every call, so publishers handed out before analytics
    // arrives switch to the blocking one afterwards.
    return (String event, Bundle params) -> forwardEvent(event, params);
  }

  /** Returns a registrar that forwards listeners to the current registrar. */
  public BreadcrumbSource getListenerRegistrar() {
    // Like the event publisher, this lambda goes through addListener, so the registrar is looked
    // up when each listener is added.
    return eventListener -> addListener(eventListener);
  }

  /**
   * Starts in the waiting state with a disabled breadcrumb source and an unavailable event logger.
   */
  public AnalyticsConnector(
      Deferred<com.google.firebase.analytics.connector.AnalyticsConnector> dataProvider) {
    this(dataProvider, new DisabledBreadcrumbSource(), new UnavailableAnalyticsEventLogger());
  }

  /**
   * The given registrar and publisher serve until analytics arrives; all fields are assigned
   * before subscribing, so a callback that fires at once still finds them set.
   */
  public AnalyticsConnector(
      Deferred<com.google.firebase.analytics.connector.AnalyticsConnector> dataProvider,
      BreadcrumbSource registrar,
      AnalyticsEventLogger publisher) {
    this.analyticsProvider = dataProvider;
    this.registrar = registrar;
    this.pendingListeners = new ArrayList<>();
    this.eventPublisher = publisher;

    subscribeToAnalytics();
  }

  private void subscribeToAnalytics() {
    analyticsProvider.whenAvailable(provider -> onAnalyticsAvailable(provider));
  }

  private void forwardEvent(String event, Bundle params) {
    eventPublisher.logEvent(event, params);
  }

  /**
   * The check and the add are atomic with the swap in onAnalyticsAvailable, so a listener is
   * either queued before the replay or handed to the new receiver. A registrar that is not a
   * DisabledBreadcrumbSource gets listeners directly, without queuing.
   */
  private void addListener(BreadcrumbHandler listener) {
    synchronized (this) {
      // Listeners added before analytics is available are replayed once it is.
      if (registrar instanceof DisabledBreadcrumbSource) {
        pendingListeners.add(listener);
      }
      registrar.registerBreadcrumbHandler(listener);
    }
  }

  /**
   * If registration fails, the disabled registrar and the original publisher stay in place and
   * queued listeners are not replayed.
   */
  private void onAnalyticsAvailable(
      Provider<com.google.firebase.analytics.connector.AnalyticsConnector> data) {
    Logger.getLogger().d("AnalyticsConnector now available.");
    com.google.firebase.analytics.connector.AnalyticsConnector analytics = data.get();
    CrashlyticsOriginAnalyticsEventLogger client =
        new CrashlyticsOriginAnalyticsEventLogger(analytics);
    AnalyticsMessageListener crashlyticsOriginListener = new AnalyticsMessageListener();
    // Only a non-null handle counts as success; the handle itself is not kept.
    if (registerCrashlyticsListener(analytics, crashlyticsOriginListener) != null) {
      Logger.getLogger().d("Registered Firebase Analytics listener.");
      BreadcrumbAnalyticsEventReceiver registerable = new BreadcrumbAnalyticsEventReceiver();
      BlockingAnalyticsEventLogger publisher =
          new BlockingAnalyticsEventLogger(client, 500, TimeUnit.MILLISECONDS);
      // Replay and swap happen in one locked block so addListener cannot slip a listener in
      // between them.
      synchronized (this) {
        for (BreadcrumbHandler listener : pendingListeners) {
          registerable.registerBreadcrumbHandler(listener);
        }
        // Events with origin "clx" go to the blocking publisher, all others to the registry.
        crashlyticsOriginListener.setDefaultListener(registerable);
        crashlyticsOriginListener.setCrashlyticsListener(publisher);
        this.registrar = registerable;
        this.eventPublisher = publisher;
      }
    } else {
      Logger
          .getLogger()
          .w("Could not register Firebase Analytics listener; a listener is already registered.");
    }
  }

  /**
   * Tries origin "clx" first and falls back to "crash", returning null only when both
   * registrations return null; the warning is logged only when the fallback succeeds.
   */
  private static AnalyticsConnectorHandle registerCrashlyticsListener(
      com.google.firebase.analytics.connector.AnalyticsConnector analytics,
      AnalyticsMessageListener listener) {
    AnalyticsConnectorHandle registration =
        analytics.registerAnalyticsConnectorListener("clx", listener);
    if (registration == null) {
      Logger.getLogger().d("Could not register AnalyticsConnectorListener with Crashlytics origin.");
      registration =
          analytics.registerAnalyticsConnectorListener(
              "crash", listener);
      if (registration != null) {
        Logger.getLogger()
            .w(
                "A new version of the Google Analytics for Firebase SDK is now available. For"
                    + " improved performance and compatibility with Crashlytics, please update to"
                    + " the latest version.");
      }
    }
    return registration;
  }
}
