package menu;

import media.ImageProvider;

/**
 * A panel that offers image choices (looks) and reports the one tapped.
 */
public interface EffectSelector {
    interface OnEffectSelectedListener {
        void onEffectSelected(int index, ImageProvider effect);
    }

    void setOnEffectSelectedListener(OnEffectSelectedListener listener);
}
