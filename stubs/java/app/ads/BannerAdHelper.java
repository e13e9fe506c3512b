package app.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner: the container shows a plain "Ad" placeholder.
 */
public class BannerAdHelper {
    private final ViewGroup container;

    public BannerAdHelper(Activity activity, ViewGroup container, Boolean testDevice) {
        this.container = container;
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        container.addView(placeholder);
    }

    public void destroy() {
        container.removeAllViews();
    }
}
