/*
 * Receives Analytics connector messages and routes each named event by its origin. The "name"
 * string and the "params" Bundle are read from each message. Events whose params have "_o" equal
 * to "clx" go to the Crashlytics receiver, and all others go to the default receiver. Both
 * receivers are set later through the setters.
 */
package analytics;

import android.os.Bundle;

import java.util.Locale;

import com.google.firebase.analytics.connector.AnalyticsConnector.AnalyticsConnectorListener;

import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventReceiver;

import com.google.firebase.crashlytics.internal.Logger;

class AnalyticsMessageListener implements AnalyticsConnectorListener {

  private AnalyticsEventReceiver crashlyticsListener;
  /**
   * Both receivers start null; events routed to a null receiver are dropped by forwardIfPresent.
   */
  private AnalyticsEventReceiver defaultListener;

  @Override
  public void onMessageTriggered(int messageCode, Bundle message) {
    Logger
        .getLogger()
        .v(
            String.format(
                Locale.US,
                "Analytics listener received message. ID: %d, Extras: %s",
                messageCode,
                message));
    // Null messages and messages without a name are ignored; missing params become an empty
    // Bundle, which has no origin and so routes to the default receiver.
    if (message == null) {
      return;
    }
    String event = message.getString("name");
    if (event != null) {
      Bundle params = message.getBundle("params");
      if (params == null) {
        params = new Bundle();
      }
      routeEvent(event, params);
    }
  }

  /**
   * Example: params {_o:"clx"} go to crashlyticsListener, while {_o:"app"} or no "_o" go to
   * defaultListener; "clx".equals also handles a null origin.
   */
  private void routeEvent(String name, Bundle params) {
    forwardIfPresent(
        "clx".equals(params.getString("_o")) ? crashlyticsListener : defaultListener,
        name,
        params);
  }

  private static void forwardIfPresent(
      AnalyticsEventReceiver listener, String name, Bundle params) {
    if (listener == null) {
      return;
    }
    listener.onEvent(name, params);
  }

  public void setDefaultListener(AnalyticsEventReceiver listener) {
    this.defaultListener = listener;
  }

  public void setCrashlyticsListener(AnalyticsEventReceiver listener) {
    this.crashlyticsListener = listener;
  }
}
