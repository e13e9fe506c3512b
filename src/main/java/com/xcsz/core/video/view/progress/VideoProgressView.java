package com.xcsz.core.video.view.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The strip under the editor's seek bar; it draws nothing of its own yet.
 */
public class VideoProgressView extends View {
    public VideoProgressView(Context context) {
        super(context);
    }

    public VideoProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
