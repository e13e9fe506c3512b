package gl;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The editor's preview: draws the video from an external texture with the chosen look, and the
 * overlays on top.
 */
public class VideoGlView extends GLSurfaceView {
    public VideoGlView(Context context) {
        super(context);
    }
}
