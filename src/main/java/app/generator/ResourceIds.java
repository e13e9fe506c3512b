package app.generator;

/**
 * View ids of the editor's layouts (activity_editor, toolbar_content, the main panel).
 */
public final class ResourceIds {
    public static final int loading_view = R.id.loading_view;
    public static final int btn_effect = R.id.btn_effect;
    public static final int btn_overlay = R.id.btn_overlay;
    public static final int btn_audio = R.id.btn_audio;
    public static final int btn_sticker = R.id.btn_sticker;
    public static final int btn_gif = R.id.btn_gif;
    public static final int btn_back = R.id.btn_back;
    public static final int fragment_bar = R.id.fragment_bar;
    public static final int btn_export = R.id.btn_export;
    public static final int menu_container = R.id.menu_container;
    public static final int picker_container = R.id.picker_container;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_title = R.id.toolbar_title;
    public static final int toolbar_action = R.id.toolbar_action;
    public static final int root_container = R.id.root_container;
    public static final int preview_container = R.id.preview_container;
    public static final int progress_view = R.id.progress_view;
    public static final int play_icon = R.id.play_icon;
    public static final int pause_icon = R.id.pause_icon;
    public static final int replay_icon = R.id.replay_icon;
    public static final int left_handle = R.id.left_handle;
    public static final int right_handle = R.id.right_handle;
    public static final int size_warning_container = R.id.size_warning_container;
    public static final int seekBar = R.id.seekBar;
    public static final int trimButton = R.id.btn_trim;
    public static final int editViewClick = R.id.edit_view;

    private ResourceIds() {
    }
}
