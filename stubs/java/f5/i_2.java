package f5;

import com.giphy.sdk.core.models.enums.RatingType;

/**
 * Stand-in for the Giphy SDK's picker settings (GPHSettings, obfuscated f5.i_2). The local picker
 * (m5.l_2) uses the content types; theme, flag and rating are taken and not used.
 */
public class i_2 {
    private d_2[] types = d_2.values();

    /** The theme; the local list has one look. */
    public void H(j5.d_2 theme) {
    }

    /** The content types offered. */
    public void C(d_2[] types) {
        this.types = types;
    }

    public void F(boolean flag) {
    }

    /** The content rating; local files have none. */
    public void E(RatingType rating) {
    }

    public d_2[] getTypes() {
        return types;
    }
}
