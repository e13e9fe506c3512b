package banner;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad banner service shown in the spare room under the editor on tall screens.
 * The service is outside code: this puts nothing there.
 */
public class SizeWarningHelper {
    private ViewGroup container;

    public SizeWarningHelper(Activity activity, ViewGroup container) {
        this.container = container;
    }

    /** Lets go of the container. */
    public void release() {
        container = null;
    }
}
