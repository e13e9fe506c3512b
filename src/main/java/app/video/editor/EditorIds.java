package app.video.editor;

import app.generator.R;

/**
 * Main panel buttons VideoEditorActivity routes: effectButton opens the effect panel, textButton
 * the text style panel, audioButton the image-layer panel.
 */
public final class EditorIds {
    public static final int effectButton = R.id.btn_effect_type;
    public static final int textButton = R.id.btn_text_style;
    public static final int audioButton = R.id.btn_image_layer;

    private EditorIds() {
    }
}
