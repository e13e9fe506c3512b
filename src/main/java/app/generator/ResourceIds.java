/*
 * Copies view and menu item ids from the generated R.id class into int constants under the names
 * callers use. Because each field is assigned from R.id, renaming or removing an id in a layout or
 * menu breaks compilation here rather than failing at lookup. Most names match their resource, but
 * a few do not, so search by the resource name when tracing a view from its layout.
 */
package app.generator;

/**
 * View ids of the editor's layouts (activity_editor, toolbar_content, the main panel) and of the
 * export screen's (activity_generator, its menu, video_player_container).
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
    /**
     * This constant is named trimButton but holds the btn_trim id.
     */
    public static final int trimButton = R.id.btn_trim;
    /**
     * This constant is named editViewClick but holds the edit_view id.
     */
    public static final int editViewClick = R.id.edit_view;
    public static final int progress_wheel = R.id.progress_wheel;
    public static final int result_button = R.id.result_button;
    public static final int thumbnail = R.id.thumbnail;
    public static final int root_fl = R.id.root_fl;
    public static final int banner_view = R.id.banner_view;
    public static final int retry_button = R.id.retry_button;
    public static final int cancel_button = R.id.cancel_button;
    public static final int ad_container = R.id.ad_container;
    public static final int video_stub = R.id.video_stub;
    /**
     * The action_ constants, by the class comment, belong to the export screen's menu, so they are
     * matched against menu item ids rather than found in a view tree.
     */
    public static final int action_done = R.id.action_done;
    public static final int action_share = R.id.action_share;
    public static final int action_open = R.id.action_open;
    public static final int action_path = R.id.action_path;
    public static final int video_container = R.id.video_container;
    public static final int video_view = R.id.video_view;
    public static final int video_progress = R.id.video_progress;
    public static final int video_info = R.id.video_info;
    public static final int back_btn = R.id.back_btn;

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private ResourceIds() {
    }
}
