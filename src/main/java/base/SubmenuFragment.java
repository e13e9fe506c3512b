package base;

import androidx.fragment.app.Fragment;

/**
 * A panel that may open a sub-panel of its own, which back closes first.
 */
public abstract class SubmenuFragment extends Fragment {
    /** True when a sub-panel was open; it is closed in this call. */
    public boolean hasSubmenu() {
        return false;
    }
}
