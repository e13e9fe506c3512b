package analytics;

import android.os.Bundle;

import java.util.Locale;

import connector.AnalyticsApi;

import events.EventListener;

import logging.Logger;

/**
 * Routes analytics messages by their "_o" param: "clx" to the Crashlytics listener, anything else
 * to the default; an unset target drops the event.
 */
class AnalyticsMessageListener implements AnalyticsApi.MessageListener {

  private EventListener crashlyticsListener;
  private EventListener defaultListener;

  @Override
  public void onMessage(int messageCode, Bundle message) {
    Logger
        .getLogger()
        .verbose(
            String.format(
                Locale.US,
                "Analytics listener received message. ID: %d, Extras: %s",
                messageCode,
                message));
    if (message == null) {
      return;
    }
    String event = message.getString("name");
    if (event != null) {
      Bundle params = message.getBundle("params");
      // Missing params become an empty Bundle so routing can read "_o"; such events reach the
      // default listener.
      if (params == null) {
        params = new Bundle();
      }
      routeEvent(event, params);
    }
  }

  private void routeEvent(String name, Bundle params) {
    forwardIfPresent(
        "clx".equals(params.getString("_o")) ? crashlyticsListener : defaultListener,
        name,
        params);
  }

  private static void forwardIfPresent(EventListener listener, String name, Bundle params) {
    if (listener == null) {
      return;
    }
    listener.onEvent(name, params);
  }

  public void setDefaultListener(EventListener listener) {
    this.defaultListener = listener;
  }

  public void setCrashlyticsListener(EventListener listener) {
    this.crashlyticsListener = listener;
  }
}
