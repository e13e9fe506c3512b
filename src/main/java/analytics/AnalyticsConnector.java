package analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import connector.AnalyticsApi;

import events.AnalyticsBridge;
import events.EventPublisher;
import events.ListenerRegistry;
import events.NoOpEventPublisher;
import events.ThrottledPublisher;

import listeners.AnalyticsEventListener;
import listeners.DeferredRegistrar;
import listeners.ListenerRegistrar;

import logging.Logger;

import providers.DeferredProvider;
import providers.ProviderHandle;

public class AnalyticsConnector {

  private final DeferredProvider<AnalyticsApi> analyticsProvider;
  /**
   * Volatile so reads outside the lock see the swap made in onAnalyticsAvailable.
   */
  private volatile ListenerRegistrar listener;
  private volatile EventPublisher throttledPublisher;
  private final List<AnalyticsEventListener> pendingListeners;

  /** Returns a publisher that forwards events to the current publisher. */
  public EventPublisher getEventPublisher() {
    // The lambda reads throttledPublisher on every call, so publishers handed out before analytics
    // arrives switch to the throttled one afterwards.
    return (String event, Bundle params) -> forwardEvent(event, params);
  }

  /** Returns a registrar that forwards listeners to the current registrar. */
  public ListenerRegistrar getListenerRegistrar() {
    // Reads the registrar field per call, so early callers reach the registry once it replaces the
    // deferred registrar.
    return eventListener -> addListener(eventListener);
  }

  public AnalyticsConnector(DeferredProvider<AnalyticsApi> dataProvider) {
    this(dataProvider, new DeferredRegistrar(), new NoOpEventPublisher());
  }

  public AnalyticsConnector(
      DeferredProvider<AnalyticsApi> dataProvider,
      ListenerRegistrar listener,
      EventPublisher publisher) {
    this.analyticsProvider = dataProvider;
    this.listener = listener;
    this.pendingListeners = new ArrayList<>();
    this.throttledPublisher = publisher;

    // Subscribed last, after every field is set, because the callback may run at once and reads
    // all of them.
    subscribeToAnalytics();
  }

  private void subscribeToAnalytics() {
    analyticsProvider.whenAvailable(provider -> onAnalyticsAvailable(provider));
  }

  private void forwardEvent(String event, Bundle params) {
    throttledPublisher.publish(event, params);
  }

  private void addListener(AnalyticsEventListener listener) {
    synchronized (this) {
      // Listeners added before analytics is available are replayed once it is.
      if (this.listener instanceof DeferredRegistrar) {
        pendingListeners.add(listener);
      }
      this.listener.register(listener);
    }
  }

  private void onAnalyticsAvailable(ProviderHandle data) {
    Logger.getLogger().debug("AnalyticsConnector now available.");
    AnalyticsApi analytics = (AnalyticsApi) data.get();
    AnalyticsBridge client = new AnalyticsBridge(analytics);
    AnalyticsMessageListener crashlyticsOriginListener = new AnalyticsMessageListener();
    // Null means both origins were refused; the registrar and publisher passed to the constructor
    // then stay in use.
    if (registerCrashlyticsListener(analytics, crashlyticsOriginListener) != null) {
      Logger.getLogger().debug("Registered Firebase Analytics listener.");
      ListenerRegistry registerable = new ListenerRegistry();
      ThrottledPublisher publisher =
          new ThrottledPublisher(client, 500, TimeUnit.MILLISECONDS);
      // Same lock as addListener: no listener can be added between the replay and the swap, and
      // later ones go straight to the registry.
      synchronized (this) {
        for (AnalyticsEventListener listener : pendingListeners) {
          registerable.register(listener);
        }
        // Events with origin "clx" go to the throttled publisher, all others to the registry.
        crashlyticsOriginListener.setDefaultListener(registerable);
        crashlyticsOriginListener.setCrashlyticsListener(publisher);
        this.listener = registerable;
        this.throttledPublisher = publisher;
      }
    } else {
      Logger
          .getLogger()
          .warn("Could not register Firebase Analytics listener; a listener is already registered.");
    }
  }

  private static AnalyticsApi.Registration registerCrashlyticsListener(
      AnalyticsApi analytics, AnalyticsMessageListener listener) {
    // Tries the "clx" origin first and falls back to "crash"; returns null only if both are
    // refused.
    AnalyticsApi.Registration registration =
        analytics.registerListener("clx", listener);
    if (registration == null) {
      Logger.getLogger().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
      registration =
          analytics.registerListener(
              "crash", listener);
      if (registration != null) {
        Logger.getLogger()
            .warn(
                "A new version of the Google Analytics for Firebase SDK is now available. For"
                    + " improved performance and compatibility with Crashlytics, please update to"
                    + " the latest version.");
      }
    }
    return registration;
  }
}
