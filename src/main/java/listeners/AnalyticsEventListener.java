package listeners;

import android.os.Bundle;

/**
 * The app's callback for analytics events (all origins but "clx").
 */
public interface AnalyticsEventListener {
    void onEvent(String name, Bundle params);
}
