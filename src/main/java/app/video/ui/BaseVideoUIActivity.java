/*
 * Runs a video editing screen. onCreate reads optional draft extras, then checkPermissionAndStart
 * builds the menu fragments and binds the views once the permission check passes. Menus, pickers
 * and dialogs go through showFragment, and every back stack change updates currentFragment and the
 * fragment bar. Overlay events from the GL view place two corner handles that scale, rotate or
 * delete the selected overlay. Export and draft saving share draftParams, which fillDraftParams
 * rebuilds from the ratio, output size and overlay lists; export goes through a result launcher
 * registered in onCreate under request code 102.
 */
package app.video.ui;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.giphy.sdk.core.models.Media;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;
import com.giphy.sdk.ui.themes.GPHTheme;
import com.giphy.sdk.ui.views.GiphyDialogFragment;

import picker.AudioFragment;
import picker.StickerFragment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import item.StickerOverlayItem;
import item.TextOverlayItem;

import app.generator.LayoutResources;
import app.generator.ResourceIds;
import app.generator.StringResources;
import app.generator.ThemeResources;

import menu.EffectFragment;
import menu.EffectSelector;
import menu.MainFragment;
import menu.OverlayFragment;

import banner.SizeWarningHelper;

import gl.VideoGlView;

import util.BitmapSaver;
import util.BitmapUtils;
import util.DialogFactory;
import util.PermissionUtils;

import app.video.player.ResolutionDialogFragment;

import debug.DebugLog;
import draft.DraftParams;
import helper.DraftFiles;
import helper.MediaPathResolver;
import util.VideoInfoHelper;
import ratio.RatioOption;
import overlay.OverlayItem;
import overlay.StickerOverlay;
import overlay.TextOverlay;
import video.VideoHelper;
import base.SubmenuFragment;
import editor.OverlayEditorFragment;
import common.PrefsHelper;
import common.ScreenUtils;
import data.OverlayData;
import listener.OverlayListener;
import logging.AppLog;
import media.ImageProvider;

public class BaseVideoUIActivity extends AppCompatActivity implements OverlayListener {
    /**
     * Tag for AppLog calls; it is also the first text of debugLog, built in onCreate.
     */
    private static final String LOG_TAG = "BaseVideoUIActivity";

    /**
     * The preview render view. setupEditView inserts it into previewContainer, and
     * onRequestPermissionsResult treats a null value as a screen that has not started yet.
     */
    protected VideoGlView videoGlView;
    protected ViewGroup previewContainer;
    protected ViewGroup rootContainer;
    /**
     * currentFragment follows the top back stack entry and is set in onBackStackChanged. When it
     * equals mainFragment, the fragment bar is hidden.
     */
    protected Fragment currentFragment, mainFragment, effectFragment;
    protected ImageView playIcon, pauseIcon;
    private ImageView replayIcon;
    /**
     * Handles for the selected overlay: the left one scales and rotates it, the right one deletes
     * it. Setting x to -3000 moves a handle off screen to hide it.
     */
    protected ImageView leftHandle, rightHandle;

    private View fragmentBar;
    private OverlayFragment overlayFragment;
    private OverlayEditorFragment overlayEditorFragment;
    private AudioFragment audioFragment;
    private StickerFragment stickerFragment;
    private GiphyDialogFragment gifDialog;
    private ResolutionDialogFragment resolutionDialog;

    /**
     * Handle width in pixels, measured on the handle's first layout. updateHandlePositions
     * subtracts half of it so each handle's centre sits on a corner.
     */
    private int overlayIconSize;
    /**
     * The overlay the handles act on. handleOverlayDelete clears it after a removal.
     */
    private OverlayItem currentOverlay;

    /**
     * Context text that reportError sends to DebugLog. Each report and each init error appends to
     * it, so it grows over the activity's life.
     */
    protected StringBuilder debugLog;
    /**
     * Refreshed by fillDraftParams. It is sent with an export and written again when a thumbnail
     * is saved.
     */
    protected DraftParams draftParams;
    /**
     * Draft location from the intent. If it is null or missing on disk, saveDraftThumbnail creates
     * a new draft file.
     */
    protected File draftFile;
    /**
     * Width-to-height ratio of the preview. It stays 1.0 until a restored draft or a ratio option
     * changes it.
     */
    private float videoWhRatio = 1.0f;

    protected com.xcsz.core.video.view.progress.VideoProgressView progressView;
    protected Toolbar toolbar;
    protected View toolbarContent;
    protected TextView toolbarTitle;

    private SizeWarningHelper sizeWarningHelper;

    protected boolean replayRequested;
    protected ImageProvider selectedLook;
    private List<ImageProvider> lookOptions;
    /**
     * previewWidth and previewHeight both get the container width in observePreviewLayout.
     * videoLeftOffset is the left margin of the centred GL view on screen.
     */
    protected int previewWidth, previewHeight, videoLeftOffset;
    /**
     * Time of the last text entry or sticker pick. Export taps within 1500 ms of it are ignored in
     * onBtnClick.
     */
    protected long lastClickTime;
    /**
     * Result launchers keyed by request code. They are filled in onCreate and looked up by
     * dispatchActivityResult.
     */
    private SparseArray<ActivityResultLauncher<Intent>> activityResultLaunchers;
    /**
     * Set to true by parseIntent. Handle drags change rotation only while this is true.
     */
    protected boolean rotationEnabled;
    /**
     * True while a sticker or text overlay is selected. updateHandlePositions places the handles
     * only in that state.
     */
    protected boolean overlayActive;

    /**
     * Draft state from the intent, or null for a new edit. saveDraftThumbnail copies its id and
     * name into draftParams.
     */
    protected DraftParams restoredDraftParams;
    /**
     * Makes applyDraftIfNeeded act once per activity.
     */
    protected boolean draftApplied;

    /**
     * Blocks a second startExport until onResume clears it.
     */
    private boolean isGenerating;
    /**
     * Set by saveDraftAndExit so that finishIfPending closes the screen after the thumbnail is
     * saved.
     */
    private boolean finishPending;

    /**
     * Screen position of videoGlView, recorded on ACTION_DOWN and reused by later MOVE events to
     * turn raw touch coordinates into view coordinates.
     */
    private final int[] viewLocation = new int[2];

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void finishFromDialog(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Any result other than RESULT_OK is dropped here, so onMyActivityResult sees only successful
     * results, tagged with the launcher's request code.
     */
    private void handleActivityResult(int requestCode, ActivityResult result) {
        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
            onMyActivityResult(requestCode, result.getResultCode(), result.getData());
        }
    }

    /**
     * Reached through hideLoadingSpinner, which runs it on the UI thread.
     */
    private void hideLoadingView() {
        if (findViewById(ResourceIds.loading_view).getVisibility() == View.VISIBLE) {
            findViewById(ResourceIds.loading_view).setVisibility(View.GONE);
        }
    }

    /**
     * Runs after every back stack change.
     */
    private void onBackStackChanged(FragmentManager fm) {
        AppLog.log(LOG_TAG, "onBackStackChanged() count:" + fm.getBackStackEntryCount());
        // currentFragment still holds the fragment from before the change. So returning to the
        // main menu from the sticker or audio picker keeps the selection, while returning from any
        // other fragment resets the overlays.
        boolean isSub = currentFragment instanceof StickerFragment || currentFragment instanceof AudioFragment;
        int backStackCount = fm.getBackStackEntryCount();
        if (backStackCount > 0) {
            // The entry name is used as a tag because showFragment sets both to the fragment's
            // class name.
            currentFragment = fm.findFragmentByTag(fm.getBackStackEntryAt(backStackCount - 1).getName());
        } else {
            currentFragment = null;
        }

        if (currentFragment == mainFragment) {
            fragmentBar.setVisibility(View.GONE);
            if (!isSub) {
                resetOverlayState();
            }
        } else {
            fragmentBar.setVisibility(View.VISIBLE);
        }
    }

    private void onTextDialogResult(String text, String fontPath) {
        onTextEntered(text);
        // Stamping the time makes export taps in the next 1500 ms do nothing.
        lastClickTime = System.currentTimeMillis();
    }

    private void onStickerImagesSelected(String[] paths) {
        // Sets the same export cooldown as a text entry.
        onImagesSelected(paths);
        lastClickTime = System.currentTimeMillis();
    }

    /**
     * A null selection is ignored. Otherwise it becomes selectedLook and is applied to the
     * GL view at once.
     */
    private void onLookSelected(int index, ImageProvider effect) {
        if (effect != null) {
            selectedLook = effect;
            applyOperation();
        }
    }

    private boolean onLeftHandleTouch(View v, MotionEvent event) {
        // The left handle scales and rotates the current overlay.
        return handleOverlayTouch(event);
    }

    private boolean onRightHandleTouch(View v, MotionEvent event) {
        // The right handle deletes the current overlay.
        return handleOverlayDelete(event);
    }

    // places the two handles on opposite corners of the rotated overlay
    private void updateHandlePositions(OverlayItem overlay) {
        if (overlayActive && overlay != null) {
            currentOverlay = overlay;

            float overlayX = overlay.getX();
            float overlayY = overlay.getY();
            // Displayed size is the base size times the scale.
            float width = overlay.getBaseWidth() * overlay.getScale();
            float height = overlay.getBaseHeight() * overlay.getScale();
            // Half the diagonal, which is the distance from the centre to any corner. Example: a
            // 200 by 100 overlay at scale 1 gives sqrt(10000 + 2500), about 111.8.
            double diagonal = Math.sqrt(width * width / 4.0f + height * height / 4.0f);
            // Angle from the centre to the bottom-right corner, with y growing downward, turned by
            // the overlay's rotation in radians. In the example, atan2(100, 200) is about 0.4636.
            double angle = overlay.getRotation() + Math.atan2(height, width);

            // Overlay x and y are measured from the view centre, so half the view size is added.
            // Half the icon size is taken off so that the icon's centre, not its top-left, lands
            // on the corner.
            float handleX = (float) (overlayX + (videoGlView.getWidth() / 2)
                    - (overlayIconSize / 2) + (diagonal * Math.cos(angle)));
            float handleY = (float) (overlayY + (videoGlView.getHeight() / 2)
                    - (overlayIconSize / 2) + (diagonal * Math.sin(angle)));

            // videoLeftOffset moves from view coordinates to the centred position on screen. Both
            // values are cut to whole pixels.
            handleX = (int) (videoLeftOffset + handleX);
            handleY = (int) handleY;
            leftHandle.setX(handleX);
            leftHandle.setY(handleY);

            // atan2(-h, -w) is the first angle plus or minus pi, so this handle lands on the
            // opposite corner.
            angle = overlay.getRotation() + (float) Math.atan2(-height, -width);

            handleX = (float) (overlayX + (videoGlView.getWidth() / 2)
                    - (overlayIconSize / 2) + (diagonal * Math.cos(angle)));
            handleY = (float) (overlayY + (videoGlView.getHeight() / 2)
                    - (overlayIconSize / 2) + (diagonal * Math.sin(angle)));

            handleX = (int) (videoLeftOffset + handleX);
            handleY = (int) handleY;
            rightHandle.setX(handleX);
            rightHandle.setY(handleY);
        } else {
            // With no active overlay, both handles are moved off screen.
            leftHandle.setX(-3000.0f);
            rightHandle.setX(-3000.0f);
        }
    }

    private void onThumbnailReady(Bitmap bitmap) {
        // Runs on the thread started by onThumbnailGenerated. The draft is written before
        // finishIfPending can close the screen.
        saveDraftThumbnail(bitmap);
        finishIfPending();
    }

    private void onOverlaySelected(OverlayItem overlay) {
        // Only sticker and text overlays select. Any other value, including null, takes the
        // deselect branch.
        if (overlay instanceof StickerOverlay || overlay instanceof TextOverlay) {
            overlayActive = true;
            postHandleUpdate(overlay);
            currentOverlay = overlay;

            // The editor is pushed only when it is not already current and its isAdded() check is
            // false. The overlay is attached either way.
            boolean showEditor = currentFragment != overlayEditorFragment
                    && !overlayEditorFragment.isAdded();
            OverlayEditorFragment.attachOverlay(overlayEditorFragment, overlay, showEditor);

            if (showEditor) {
                showFragment(overlayEditorFragment, 2);
            }
        } else {
            // Deselecting hides the handles. If the overlay editor is on top, the stack is popped
            // down to its bottom entry.
            leftHandle.setX(-3000.0f);
            rightHandle.setX(-3000.0f);
            overlayActive = false;

            if (currentFragment == overlayEditorFragment) {
                popExtraFragments();
            }
        }
    }

    private void updatePreviewSize() {
        // The ratio goes to the GL view and the container first, so the layout width read next
        // reflects it.
        videoGlView.setWhRatio(videoWhRatio);
        VideoHelper.applyWhRatio(previewContainer, videoWhRatio, videoGlView);

        int viewWidth = videoGlView.getLayoutParams().width;
        // Example: with a 1080 px screen and an 810 px view, the offset is (1080 - 810) / 2 = 135.
        videoLeftOffset = (ScreenUtils.getScreenWidth(this) - viewWidth) / 2;

        // Overlay rotation in the GL view is enabled only for an exact square ratio of 1.0.
        videoGlView.setEnableOverlayRotate(1.0f == videoWhRatio);
        videoGlView.requestRender();
    }

    private void finishEditing() {
        // Shows the spinner, then stops rendering. The pending finish set by saveDraftAndExit
        // completes later in finishIfPending.
        showLoadingSpinner();
        stopRendering();
    }

    private void finishOnError(DialogInterface dialog, int which) {
        finish();
    }

    private void showInvalidVideoDialog() {
        // The OK button finishes the activity, so an invalid video closes the screen.
        new MaterialAlertDialogBuilder(this, ThemeResources.dialog_theme)
                .setTitle("Not Valid Video File")
                .setMessage("We cannot find a video stream in your selected video file")
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> finishOnError(dialog, which))
                .show();
    }

    private void showLoadingView() {
        // Shows the view only if it exists and is currently GONE.
        if (findViewById(ResourceIds.loading_view) != null
                && findViewById(ResourceIds.loading_view).getVisibility() == View.GONE) {
            findViewById(ResourceIds.loading_view).setVisibility(View.VISIBLE);
        }
    }

    private void postHandleUpdate(OverlayItem overlay) {
        // runOnUiThread runs the update at once on the UI thread and posts it from any other
        // thread. The handles are views, so they must be moved on the UI thread.
        runOnUiThread(() -> updateHandlePositions(overlay));
    }

    private void finishIfPending() {
        // May run on the thread started by onThumbnailGenerated, so finish is posted to the UI
        // thread. The flag is cleared first so it finishes only once.
        hideLoadingSpinner();
        if (finishPending) {
            finishPending = false;
            runOnUiThread(this::finish);
        }
    }

    /**
     * Drag state captured on ACTION_DOWN and read by each following ACTION_MOVE.
     */
    private float pivotX;
    private float pivotY;
    private float touchOffsetX;
    private float touchOffsetY;
    private float initialScale;
    private float initialDistance;
    private float initialRotation;

    private boolean handleOverlayTouch(MotionEvent event) {
        int action = event.getAction();

        if (currentOverlay != null) {
            // Other actions change nothing but are still consumed.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The location is read once per gesture; MOVE events reuse it.
                    videoGlView.getLocationOnScreen(viewLocation);
                    float rawX = event.getRawX() - viewLocation[0];
                    float rawY = event.getRawY() - viewLocation[1];

                    // Pivot is the overlay centre in view coordinates, because the overlay's x and
                    // y are offsets from the view centre.
                    pivotX = currentOverlay.getX() + (videoGlView.getWidth() / 2);
                    pivotY = currentOverlay.getY() + (videoGlView.getHeight() / 2);

                    // Vector from the centre to the finger. Its length is the reference distance
                    // for scaling, and its angle is the reference for rotation.
                    touchOffsetX = rawX - pivotX;
                    touchOffsetY = rawY - pivotY;

                    initialScale = currentOverlay.getScale();
                    initialDistance = (float) Math.sqrt(
                            touchOffsetX * touchOffsetX + touchOffsetY * touchOffsetY);
                    initialRotation = currentOverlay.getRotation();
                    break;

                case MotionEvent.ACTION_MOVE:
                    rawX = event.getRawX() - viewLocation[0];
                    rawY = event.getRawY() - viewLocation[1];

                    float newDx = rawX - pivotX;
                    float newDy = rawY - pivotY;
                    // Scale follows the change in distance from the centre. Example: a touch 100
                    // px away dragged to 150 px gives 1.5, so an initial scale of 1.2 becomes 1.8,
                    // which is under 3 and is applied. A zero initial distance gives an infinite
                    // or NaN factor, which fails the check, so nothing changes.
                    float scaleFactor = (float) Math.sqrt(newDx * newDx + newDy * newDy)
                            / initialDistance;
                    float maxScale = 3.0f; // maximum scale factor

                    // scale overlay if not exceeding max
                    if (initialScale * scaleFactor < maxScale) {
                        currentOverlay.setScale(initialScale * scaleFactor);

                        if (rotationEnabled) {
                            // The angle the finger has swept around the centre since ACTION_DOWN,
                            // added to the rotation at the start.
                            float rotationDelta = (float) angleDifference(
                                    touchOffsetX, touchOffsetY, newDx, newDy);
                            float newRotation = initialRotation + rotationDelta;

                            double snapAngle = Math.PI / 2; // 90 degree snapping
                            double snapThreshold = 0.08; // snapping tolerance

                            // Java's % keeps the sign of newRotation. Example: 1.62 % 1.5708 is
                            // about 0.049, which is within 0.08, so snaps is 1 and the rotation
                            // becomes 1.5708. A value just short of a multiple, such as 1.52,
                            // leaves a remainder near pi/2 and is kept as it is.
                            double normalized = newRotation % snapAngle;
                            if (Math.abs(normalized) <= snapThreshold) {
                                int snaps = (int) (newRotation / snapAngle);
                                newRotation = (float) (snaps * snapAngle);
                            }
                            currentOverlay.setRotation(newRotation);
                        }
                        requestRender();
                    }
                    break;
            }
        }
        // The event is always consumed, so the handle keeps receiving the MOVE events of a gesture
        // it started.
        return true;
    }

    private static double angleDifference(float startX, float startY, float endX, float endY) {
        // The result lies between -2π and 2π. Example: from (1, 0) to (0, 1) gives π/2.
        return Math.atan2(endY, endX) - Math.atan2(startY, startX);
    }

    private float getVideoAspectRatio() {
        if (videoGlView != null) {
            // Ratio of the view's current size. Before layout, both sizes are 0 and the division
            // gives NaN.
            return videoGlView.getWidth() * 1.0f / videoGlView.getHeight();
        }
        return 1.0f;
    }

    private void applyDraftRatio() {
        // Ratio index 0 and indexes past the list keep the default 1.0. The entry at the index
        // must be a RatioOption, or the cast throws.
        if (restoredDraftParams != null) {
            int ratioIndex = restoredDraftParams.ratioIndex;
            if (ratioIndex != 0) {
                List<ImageProvider> options = VideoHelper.getRatios();
                if (ratioIndex < options.size()) {
                    RatioOption option = (RatioOption) options.get(ratioIndex);
                    videoWhRatio = option.getWhRatio();
                }
            }
        }
    }

    private void setupSizeWarning() {
        int screenW = ScreenUtils.getScreenWidth(this);
        int screenH = ScreenUtils.getScreenHeight(this);

        AppLog.log(LOG_TAG, "sWidth:" + screenW + " sHeight:" + screenH);

        // Shows the banner only on screens at least twice as tall as wide. Example: 1080 by 2160
        // gives 2.0 and shows it; 1080 by 1920 gives 1.78 and does not. onDestroy releases the
        // helper.
        if (screenH * 1.0f / screenW >= 2.0f) {
            ViewGroup sizeWarningLayout = findViewById(ResourceIds.size_warning_container);
            sizeWarningLayout.setVisibility(View.VISIBLE);
            sizeWarningHelper = new SizeWarningHelper(this, sizeWarningLayout);
        }
    }

    private void observePreviewLayout() {
        previewContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed on its first call, so the container is sized
                        // only once.
                        previewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ViewGroup.LayoutParams layoutParams = previewContainer.getLayoutParams();
                        // The container is made square, using its laid-out width for both sides.
                        previewWidth = previewHeight = previewContainer.getWidth();

                        layoutParams.height = previewHeight;
                        layoutParams.width = previewWidth;

                        previewContainer.setLayoutParams(layoutParams);
                        previewContainer.requestLayout();
                        // Subclasses see the final previewWidth here.
                        onPreviewSizeFixed();
                    }
                });
    }

    /**
     * parseIntent runs before isVideoValid, and setupFragments before bindViews. Without
     * the permission it requests it, and onRequestPermissionsResult calls back here once it is
     * granted.
     */
    private void checkPermissionAndStart() {
        if (PermissionUtils.isPermissionGranted(this)) {
            Intent intent = getIntent();
            parseIntent(intent);

            if (isVideoValid()) {
                setupFragments();
                bindViews();
            } else {
                onInitError(new Exception("Input Video is not Valid."));
            }
        } else {
            PermissionUtils.requestPermission(this, true);
        }
    }

    /**
     * One dialog instance is reused. Its argument bundle is refreshed with length, aspect ratio,
     * frame rate and the size flag before each show, and it is skipped while its isAdded() check is
     * true. Errors are logged and swallowed.
     */
    private void showResolutionDialog() {
        if (resolutionDialog == null) {
            resolutionDialog = new ResolutionDialogFragment();
        }

        if (!resolutionDialog.isAdded()) {
            try {
                Bundle args = resolutionDialog.getArguments();
                if (args == null) {
                    args = new Bundle();
                    resolutionDialog.setArguments(args);
                }

                args.putInt("BUNDLE_VIDEO_LENGTH", getVideoLength());
                args.putFloat("BUNDLE_VIDEO_RESO_RATIO",
                        getVideoAspectRatio());
                args.putDouble("BUNDLE_VIDEO_FRAMERATE",
                        getVideoFramerate());
                args.putBoolean("BUNDLE_SHOW_VIDEO_SIZE",
                        shouldShowVideoSize());

                FragmentManager fm = getSupportFragmentManager();
                resolutionDialog.show(fm, "videoResoDialog");
                // Running the show at once makes isAdded true right away, so a quick second tap
                // skips the dialog.
                fm.executePendingTransactions();
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.logException(e);
            }
        }
    }

    /**
     * Touch listeners are set on the handles without a performClick call, which this annotation
     * silences.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void bindViews() {
        // Runs after setupFragments. The view fields used elsewhere stay null until this runs.
        fragmentBar = findViewById(ResourceIds.fragment_bar);
        rootContainer = findViewById(ResourceIds.root_container);
        previewContainer = rootContainer.findViewById(ResourceIds.preview_container);
        progressView = findViewById(ResourceIds.progress_view);

        playIcon = previewContainer.findViewById(ResourceIds.play_icon);
        pauseIcon = previewContainer.findViewById(ResourceIds.pause_icon);
        if (pauseIcon != null) {
            pauseIcon.setVisibility(View.GONE);
        }
        replayIcon = previewContainer.findViewById(ResourceIds.replay_icon);

        leftHandle = findViewById(ResourceIds.left_handle);
        rightHandle = findViewById(ResourceIds.right_handle);

        // One-shot listener. The handle width is known only after its first layout.
        leftHandle.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        setOverlayIconSize(leftHandle.getWidth());
                        leftHandle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // Each touch on a handle is routed to handleOverlayTouch or handleOverlayDelete.
        leftHandle.setOnTouchListener((v, event) -> onLeftHandleTouch(v, event));
        rightHandle.setOnTouchListener((v, event) -> onRightHandleTouch(v, event));

        // Order matters: setupToolbar and observePreviewLayout need rootContainer and
        // previewContainer from the lookups above, and setupEditView puts videoGlView into
        // previewContainer.
        setupToolbar();
        observePreviewLayout();
        setupEditView();
        setupSizeWarning();
    }

    protected void onPlayerStart() {
        // Hook called from onStart.
        AppLog.log(LOG_TAG, "start()");
    }

    protected void onPlayerStop() {
        // Called from onStop. It shows only the play icon.
        AppLog.log(LOG_TAG, "stop()");
        if (playIcon != null) {
            playIcon.setVisibility(View.VISIBLE);
        }
        if (pauseIcon != null) {
            pauseIcon.setVisibility(View.GONE);
        }
        if (replayIcon != null) {
            replayIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOverlayChanged(OverlayItem overlay) {
        // Listener callbacks are moved to the UI thread before handles or fragments are touched.
        runOnUiThread(() -> onOverlaySelected(overlay));
    }

    /**
     * Tags and back stack names are the class name, so there is one entry per class. A fragment
     * that is already current, or fails its isAdded() check, is not shown again. Type 0 adds without a
     * container, 2 goes into menu_container and 1 into picker_container; any other type only adds
     * a back stack entry. Failures are logged, not thrown.
     */
    public void showFragment(Fragment fragment, int type) {
        if (fragment != null && !fragment.isAdded() && currentFragment != fragment) {
            try {
                String tag = fragment.getClass().getName();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();

                // A leftover fragment with the same tag is removed in its own committed
                // transaction before the new one is added.
                Fragment existing = fm.findFragmentByTag(tag);
                if (existing != null) {
                    transaction.remove(existing);
                    transaction.commit();
                    transaction = fm.beginTransaction();
                }

                switch (type) {
                    case 0:
                        transaction.add(fragment, tag);
                        break;
                    case 2:
                        // popBackStack is queued before this commit, so a menu above the main one
                        // is replaced rather than stacked.
                        if (currentFragment != mainFragment) {
                            fm.popBackStack();
                        }
                        transaction.add(ResourceIds.menu_container, fragment, tag);
                        break;
                    case 1:
                        transaction.add(ResourceIds.picker_container, fragment, tag);
                        break;
                }

                transaction.addToBackStack(tag);
                transaction.commitAllowingStateLoss();
                // Running the transactions at once updates isAdded and the back stack listener
                // before this method returns.
                fm.executePendingTransactions();
            } catch (Exception e) {
                e.printStackTrace();
                reportError(e);
            }
        }
    }

    public void applyOperation() {
        // Hands the selected look to the GL view. It is called from onLookSelected.
        videoGlView.setOperation(selectedLook);
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        // Any playing-state change hides the spinner, whatever its value.
        runOnUiThread(this::hideLoadingSpinner);
    }

    @Override
    public void onOverlayAdded(OverlayItem overlay) {
        // A new overlay gets its handles placed, but only if overlayActive is already true.
        postHandleUpdate(overlay);
    }

    @Override
    public void onOverlayRemoved(OverlayItem overlay) {
    }

    @Override
    public void onPreviewChanged() {
        // Moved to the UI thread because updatePreviewSize changes layout.
        runOnUiThread(this::updatePreviewSize);
    }

    @Override
    public void onNothingSelected() {

    }

    protected void dispatchActivityResult(int requestCode, Intent data) {
        // Request codes without a launcher are ignored. data is the intent that the launcher
        // starts.
        if (activityResultLaunchers.indexOfKey(requestCode) >= 0) {
            activityResultLaunchers.get(requestCode).launch(data);
        }
    }

    public void requestRender() {
        videoGlView.requestRender();
    }

    public void onSingleFileSelected(String path) {
        // A null path, such as a failed GIF resolve, does nothing.
        if (path != null) {
            onImagesSelected(new String[]{path});
        }
    }

    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 102 is handled here. When the finished export asks for it, the flag is passed
        // back to this screen's caller and the screen closes.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            AppLog.log(LOG_TAG, "onMyActivityResult generated doneTask");
            if (data != null && data.getBooleanExtra("INTENT_DONE_TO_FINISH", false)) {
                Intent resultData = new Intent();
                resultData.putExtra("INTENT_DONE_TO_FINISH", true);
                setResult(RESULT_OK, resultData);
                finish();
            }
        }
    }

    @Override
    public void showLoadingSpinner() {
        runOnUiThread(this::showLoadingView);
    }

    protected void onPreviewSizeFixed() {
        // Hook called once the preview container has been made square.
        AppLog.log(LOG_TAG, "onPreviewSizeFixed previewWidth:" + previewWidth);
    }

    public void onImagesSelected(String[] paths) {

    }

    @Override
    public void onThumbnailGenerated(Bitmap bitmap) {
        // Saving the draft writes files, so it runs on a new thread.
        new Thread(() -> onThumbnailReady(bitmap)).start();
    }

    protected boolean resetOverlayState() {
        // Always returns false. Before the views are bound, only the flag changes.
        overlayActive = false;
        if (leftHandle != null && rightHandle != null && videoGlView != null) {
            leftHandle.setX(-3000.0f);
            rightHandle.setX(-3000.0f);
            // The GL view resets its overlays and a frame is requested so the change shows.
            videoGlView.resetOverlays();
            requestRender();
        }
        return false;
    }

    protected void onRatioChanged(int index, ImageProvider option) {
        // Options that are not a RatioOption are ignored. A new ratio resizes the preview through
        // onPreviewChanged.
        if (option instanceof RatioOption) {
            RatioOption ratio = (RatioOption) option;
            videoWhRatio = ratio.getWhRatio();

            onPreviewChanged();
        }
    }

    protected boolean handleOverlayDelete(MotionEvent event) {
        // Only text and sticker items are removed from the GL view; any other current overlay is
        // just cleared. The handles are not moved here.
        if (currentOverlay != null) {
            if (currentOverlay instanceof TextOverlayItem) {
                videoGlView.removeTextOverlay(currentOverlay);
            } else if (currentOverlay instanceof StickerOverlayItem) {
                videoGlView.removeStickerOverlay(currentOverlay);
            }
            currentOverlay = null;
        }
        return true;
    }

    protected void showExitConfirmDialog() {
        // No closes the dialog; Yes finishes the activity.
        MaterialAlertDialogBuilder dialog = DialogFactory.INSTANCE.createConfirmDialog(this,
                StringResources.confirm_exit_title,
                StringResources.confirm_exit_message);

        dialog.setNegativeButton(android.R.string.no,
                (dialogInterface, which) -> dismissDialog(dialogInterface, which));
        dialog.setPositiveButton(android.R.string.yes,
                (dialogInterface, which) -> finishFromDialog(dialogInterface, which));
        dialog.show();
    }

    protected void onPausePlayback() {
        // Shows both the play and the pause icon and hides the replay icon.
        AppLog.log(LOG_TAG, "pause()");
        if (playIcon != null) {
            playIcon.setVisibility(View.VISIBLE);
        }
        if (pauseIcon != null) {
            pauseIcon.setVisibility(View.VISIBLE);
        }
        if (replayIcon != null) {
            replayIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 here. The value is sent to the resolution dialog as its frame rate.
     */
    public double getVideoFramerate() {
        return 0;
    }

    @Override
    public void hideLoadingSpinner() {
        runOnUiThread(this::hideLoadingView);
    }

    protected ActivityResultLauncher<Intent> createActivityResultLauncher(int requestCode) {
        // Must be called before the activity starts. The request code is captured in the callback
        // so the result is routed by it.
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleActivityResult(requestCode, result));
    }

    protected void onPlayStart() {
        // Hides the play and pause icons and shows the replay icon.
        AppLog.log(LOG_TAG, "play()");
        if (playIcon != null) {
            playIcon.setVisibility(View.GONE);
        }
        if (pauseIcon != null) {
            pauseIcon.setVisibility(View.GONE);
        }
        if (replayIcon != null) {
            replayIcon.setVisibility(View.VISIBLE);
        }
    }

    public List<TextOverlay> getTextOverlays() {
        // Returns null here. fillDraftParams treats null as having no text overlays.
        return null;
    }

    public List<StickerOverlay> getStickerOverlays() {
        return null;
    }

    public DraftParams getDraftParams() {
        // draftParams is refreshed on every call, so callers always get the current state.
        fillDraftParams();
        return draftParams;
    }

    public List<ImageProvider> getLookOptions() {
        return lookOptions;
    }

    protected void fillDraftParams() {
        // The aspect ratio comes from the view's current size, not from videoWhRatio.
        float whRatio = getVideoAspectRatio();
        String resolutionPref = PrefsHelper.getInstance().getString(
                "PREF_OUTPUT_VIDEO_SIZE", "720");
        // Output size is derived from the stored size preference (default "720") and the aspect
        // ratio.
        Point outputSize = VideoInfoHelper.computeOutputSize(resolutionPref, whRatio);

        // Requires draftParams and overlayFragment to be set before this is called.
        draftParams.ratioIndex = overlayFragment.getSelectedRatio();
        draftParams.outputWidth = outputSize.x;
        draftParams.outputHeight = outputSize.y;

        List<TextOverlay> textOverlays = getTextOverlays();
        // Lists are reset to null first, so a null or empty overlay list leaves null rather than
        // old data.
        draftParams.textOverlays = null;
        draftParams.lockedTextOverlays = null;

        if (textOverlays != null && textOverlays.size() > 0) {
            List<OverlayData> normalList = new ArrayList<>();
            List<OverlayData> lockedList = new ArrayList<>();

            for (TextOverlay overlay : textOverlays) {
                // Locked text overlays are kept apart from normal ones.
                if (overlay.isLocked()) {
                    lockedList.add(new OverlayData(overlay));
                } else {
                    normalList.add(new OverlayData(overlay));
                }
            }

            draftParams.textOverlays = normalList;
            draftParams.lockedTextOverlays = lockedList;
        }

        List<StickerOverlay> stickers = getStickerOverlays();
        // Stickers follow the same rule: with none, the field stays null.
        draftParams.stickerOverlays = null;

        if (stickers != null && stickers.size() > 0) {
            List<OverlayData> stickerList = new ArrayList<>();
            for (OverlayItem sticker : stickers) {
                stickerList.add(new OverlayData(sticker));
            }
            draftParams.stickerOverlays = stickerList;
        }
    }

    protected void onExportRequested() {
        if (isGenerationAllowed()) {
            // When the preference is true or unset, the resolution dialog is shown; otherwise
            // export starts straight away.
            boolean alwaysAsk = PrefsHelper.getInstance()
                    .getBoolean("PREF_ALWAYS_ASK_RESO", true);

            if (alwaysAsk) {
                showResolutionDialog();
            } else {
                startExport(null);
            }
        }
    }

    protected void onReplay() {
        AppLog.log(LOG_TAG, "replay()");
        // Resets the icons, then shows the replay icon and marks a replay as requested.
        onResetPlayback();
        onPlayStart();
        replayRequested = true;
    }

    public int getVideoLength() {
        // Returns 0 here. The value is sent to the resolution dialog as the video length.
        return 0;
    }

    public OverlayItem getCurrentOverlay() {
        return currentOverlay;
    }

    protected void reportError(Exception ex) {
        // Each report appends the message, so later reports carry the earlier text as well.
        debugLog.append(" Message:").append(ex.getMessage());
        DebugLog.logMessage(debugLog.toString());
        DebugLog.logException(ex);
    }

    protected boolean isVideoValid() {
        // Returns true here, so checkPermissionAndStart goes on to set up the screen.
        return true;
    }

    protected void onResetPlayback() {
        // Hides the replay icon and shows the play icon.
        AppLog.log(LOG_TAG, "reset()");
        if (replayIcon != null) {
            replayIcon.setVisibility(View.GONE);
        }
        if (playIcon != null) {
            playIcon.setVisibility(View.VISIBLE);
        }
    }

    protected void applyDraftIfNeeded() {
        // Gated on draftParams and draftApplied. The restored ratio index goes to the overlay menu
        // only once.
        if (draftParams != null && !draftApplied) {
            draftApplied = true;
            if (overlayFragment != null) {
                overlayFragment.setSelectedRatio(restoredDraftParams.ratioIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A fragment with an open submenu consumes the back press.
        if (currentFragment != null && currentFragment instanceof SubmenuFragment) {
            SubmenuFragment fragment = (SubmenuFragment) currentFragment;
            if (fragment.hasSubmenu()) {
                AppLog.log(LOG_TAG, "fragment has submenu");
                return;
            }
        }

        // With more than one entry, the top one is popped. With one or none, the exit dialog is
        // shown unless a subclass skips it.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else if (!isExitConfirmSkipped()) {
            showExitConfirmDialog();
        } else {
            finish();
        }
    }

    protected boolean isExitConfirmSkipped() {
        // Returns false here, so back at the base level asks before exiting.
        return false;
    }

    public void onBtnClick(View view) {
        int id = view.getId();
        if (id == ResourceIds.btn_effect) {
            showFragment(effectFragment, 2);
        } else if (id == ResourceIds.btn_overlay) {
            showFragment(overlayFragment, 2);
        } else if (id == ResourceIds.btn_audio) {
            openAudioPicker();
        } else if (id == ResourceIds.btn_sticker) {
            openStickerPicker();
        } else if (id == ResourceIds.btn_gif) {
            openGifPicker();
        } else if (id == ResourceIds.btn_back) {
            onBackPressed();
        } else if (id == ResourceIds.fragment_bar) {
            onBackPressed();
        } else if (id == ResourceIds.btn_export) {
            long now = System.currentTimeMillis();
            // Taps less than 1500 ms after lastClickTime are dropped. Example: a pick at 10000 ms
            // ignores an export tap at 11000 but accepts one at 11600. It starts at 0, so the
            // first tap passes.
            if (now - lastClickTime < 1500) {
                return;
            }
            onExportRequested();
        }
    }

    public void onTextEntered(String inputText) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        debugLog = new StringBuilder(LOG_TAG);
        // Launchers are registered here, before the activity starts, because
        // registerForActivityResult must be called that early.
        activityResultLaunchers = new SparseArray<>();
        registerActivityResults(activityResultLaunchers);

        // Draft state is read only when both draft extras are present. applyDraftRatio runs before
        // checkPermissionAndStart, so setupEditView already sees the restored videoWhRatio.
        Intent intent = getIntent();
        if (intent.hasExtra("INTENT_DRAFT") && intent.hasExtra("INTENT_DRAFT_PATH")) {
            Parcelable param = intent.getParcelableExtra("INTENT_DRAFT");
            if (param instanceof DraftParams) {
                restoredDraftParams = (DraftParams) param;
            }

            String path = intent.getStringExtra("INTENT_DRAFT_PATH");
            if (path != null) {
                draftFile = new File(path);
            }
            applyDraftRatio();
        }

        // Reset before startup so applyDraftIfNeeded can act once.
        draftApplied = false;
        checkPermissionAndStart();
    }

    @Override
    protected void onDestroy() {
        // Present only on tall screens where setupSizeWarning created it.
        if (sizeWarningHelper != null) {
            sizeWarningHelper.release();
        }
        AppLog.log(LOG_TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.log(LOG_TAG, "onPause()");
        // The GL view pauses with the activity, once it exists.
        if (videoGlView != null) {
            videoGlView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Starts the screen only while it is not started yet; a later answer (the music's
        // permission) leaves the started screen as it is.
        if (videoGlView == null && PermissionUtils.isPermissionGranted(this)) {
            checkPermissionAndStart();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        AppLog.log(LOG_TAG, "onResume()");
        super.onResume();
        if (videoGlView != null) {
            videoGlView.onResume();
        }
        // Clearing the flag lets export run again after returning from the export screen.
        isGenerating = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.log(LOG_TAG, "onStart()");
        // Playback hooks follow onStart and onStop.
        onPlayerStart();
    }

    @Override
    protected void onStop() {
        AppLog.log(LOG_TAG, "onStop()");
        onPlayerStop();
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AppLog.log(LOG_TAG, "trimMemoryLevel:" + level);
    }


    public void startExport(Intent extraData) {
        AppLog.log(LOG_TAG, " isGenerated:" + isGenerating);
        // A second call while an export is running does nothing until onResume clears the flag.
        if (!isGenerating) {
            isGenerating = true;
            fillDraftParams();
            extraData.putExtra("INTENT_PARAMS", draftParams);

            NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Notification id 123 is cancelled before a new export starts.
                nm.cancel(123);
            }
            stopRendering();
            // Starts the export screen through the launcher for code 102, whose result comes back
            // to onMyActivityResult.
            dispatchActivityResult(102, extraData);
        }
    }

    protected void popExtraFragments() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // Pops all entries but the bottom one. Example: 3 entries give 2 immediate pops.
            for (int i = fm.getBackStackEntryCount() - 1; i > 0; --i) {
                fm.popBackStackImmediate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate, before the activity is started, as registerForActivityResult requires.
     * startExport dispatches 102, so an override must still register it.
     */
    protected void registerActivityResults(SparseArray<ActivityResultLauncher<Intent>> launchers) {
        launchers.append(102, createActivityResultLauncher(102));
        // Code 101 is registered too; onMyActivityResult takes no action on it here.
        launchers.append(101, createActivityResultLauncher(101));
    }

    protected void stopRendering() {
        // Stops the GL view rendering frames. It is used before export and when finishing.
        videoGlView.setRendering(false);
    }

    protected void saveDraftThumbnail(Bitmap bmp) {
        // getDraftParams refreshes draftParams from the current editor state.
        draftParams = getDraftParams();

        if (restoredDraftParams != null) {
            // A restored draft keeps its id and name.
            draftParams.draftId = restoredDraftParams.draftId;
            draftParams.draftName = restoredDraftParams.draftName;
        }

        // Without an existing draft file, a new file and id are created, which replaces any
        // restored id. Example: id 7 gives the name "draft-7".
        if (draftFile == null || !draftFile.exists()) {
            Pair<File, Integer> result = DraftFiles.createDraftFile(getFilePrefix());
            draftFile = result.first;
            draftParams.draftId = result.second;
            draftParams.draftName = "draft-" + draftParams.draftId;
        }

        // The thumbnail sits next to the draft file and is saved at 0.6 of the bitmap's size.
        File thumbFile = new File(draftFile.getParentFile(), "thumb.png");
        try {
            BitmapSaver.saveBitmap(BitmapUtils.scaleBitmap(bmp, 0.6f, true, true),
                    thumbFile.getAbsolutePath());
            draftParams.thumbnailUri = Uri.fromFile(thumbFile).toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected String getFilePrefix() {
        // Returns null here, and that value is passed to DraftFiles.createDraftFile.
        return null;
    }

    /**
     * The preview's width-to-height ratio, which EditView.restoreDraft places a draft's overlays
     * against.
     */
    protected float getVideoWhRatio() {
        return videoWhRatio;
    }

    protected void setupFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // Each call adds another back stack listener.
        fm.addOnBackStackChangedListener(() -> onBackStackChanged(fm));

        mainFragment = new MainFragment();
        effectFragment = new EffectFragment();
        overlayFragment = new OverlayFragment();
        overlayEditorFragment = new OverlayEditorFragment();
        audioFragment = new AudioFragment();
        stickerFragment = new StickerFragment();

        // Text entered from the audio fragment's dialog and sticker picks both set the export
        // cooldown.
        audioFragment.setTextDialogListener((text, font) -> onTextDialogResult(text, font));
        stickerFragment.setOnImagesSelectedListener(paths -> onStickerImagesSelected(paths));
        overlayFragment.setOnRatioChangedListener((idx, option) -> onRatioChanged(idx, option));
        ((EffectSelector) effectFragment).setOnEffectSelectedListener((idx, effect) -> onLookSelected(idx, effect));
    }

    protected void saveDraftAndExit() {
        // The flag is set before the UI work, so the thumbnail callback finishes the screen.
        finishPending = true;
        runOnUiThread(this::finishEditing);
    }

    protected void setOverlayIconSize(int size) {
        // Records the size and hides both handles until an overlay is selected.
        overlayIconSize = size;
        leftHandle.setX(-3000.0f);
        rightHandle.setX(-3000.0f);
    }

    protected void onInitError(Exception ex) {
        // The permission state is added to debugLog before the report, and then the invalid-video
        // dialog closes the screen.
        boolean permGranted = PermissionUtils.isPermissionGranted(this);
        debugLog.append(" isVideoEditorPermissionsGranted:").append(permGranted);
        reportError(ex);

        runOnUiThread(this::showInvalidVideoDialog);
    }

    /**
     * lookOptions must not be empty; the first entry becomes the initial selection. The
     * intent is not read.
     */
    protected void parseIntent(Intent intent) {
        lookOptions = VideoHelper.loadLooks(false, false);
        selectedLook = lookOptions.get(0);
        rotationEnabled = true;
    }

    public boolean shouldShowVideoSize() {
        // Returns true here and is sent to the resolution dialog as its video-size flag.
        return true;
    }

    public void openGifPicker() {
        // The dialog is built once and reused. Only the listener below is set again on each open.
        if (gifDialog == null) {
            GPHSettings settings = new GPHSettings();
            settings.setTheme(GPHTheme.Dark);
            settings.setMediaTypeConfig(new GPHContentType[]{
                    GPHContentType.recents,
                    GPHContentType.emoji,
                    GPHContentType.sticker,
                    GPHContentType.text,
                    GPHContentType.gif
            });
            settings.F(true);
            settings.setRating(RatingType.g);

            String title = getString(StringResources.gif_dialog_title);
            gifDialog = GiphyDialogFragment.Companion.newInstance(settings, title, true);
        }

        gifDialog.setGifSelectionListener(new GiphyDialogFragment.GifSelectionListener() {
            @Override
            public void onGifSelected(Media media, String searchTerm, GPHContentType selectedContentType) {
                // The selected media is resolved to a file path off the UI thread, and the spinner
                // shows until the path arrives.
                showLoadingSpinner();
                new MediaPathTask(BaseVideoUIActivity.this).execute(media);
            }

            @Override
            public void didSearchTerm(String term) {
            }

            @Override
            public void onDismissed(GPHContentType selectedContentType) {
            }
        });
        // Type 0 adds the dialog fragment without a container.
        showFragment(gifDialog, 0);
    }

    public void openStickerPicker() {
        // The limit passed on is based on the count of text overlays.
        int existingCount = getTextOverlays().size();
        showStickerPicker(existingCount);
    }

    /**
     * Inserted at index 0 so the icons in the container draw above it.
     */
    protected void setupEditView() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        previewContainer.addView(videoGlView, 0, layoutParams);
        videoGlView.setWhRatio(videoWhRatio);
    }

    protected void showStickerPicker(int existingCount) {
        // Playback pauses before the picker opens.
        onPausePlayback();
        Bundle args = stickerFragment.getArguments();
        if (args == null) {
            args = new Bundle();
            stickerFragment.setArguments(args);
        }

        // Ten minus the existing count, with no lower bound. Example: 3 existing gives 7, and 12
        // gives -2.
        int maxAllowed = 10 - existingCount;
        args.putInt("MAX_STICKER_COUNT", maxAllowed);
        showFragment(stickerFragment, 1);
    }

    protected void setupToolbar() {
        toolbar = rootContainer.findViewById(ResourceIds.toolbar);
        // The toolbar becomes the action bar with its title turned off, so the custom view below
        // shows the title.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbar.setContentInsetsAbsolute(0, 0);
        // A throwaway LinearLayout supplies layout params for the inflated view. attachToRoot is
        // false, so the view is added to the toolbar instead.
        toolbarContent = getLayoutInflater().inflate(
                LayoutResources.toolbar_content, new LinearLayout(this), false);
        toolbarTitle = toolbarContent.findViewById(ResourceIds.toolbar_title);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarContent.findViewById(ResourceIds.toolbar_action).setVisibility(View.GONE);
        toolbar.addView(toolbarContent);
    }

    public void openAudioPicker() {
        // Playback pauses before the audio picker opens in the picker container.
        onPausePlayback();
        showFragment(audioFragment, 1);
    }

    protected boolean isGenerationAllowed() {
        // Returns true here, so export requests always proceed.
        return true;
    }

    private static class MediaPathTask extends AsyncTask<Media, Void, String> {
        /**
         * The weak reference lets a closed activity be collected while the task runs. A cleared
         * reference makes the result a no-op.
         */
        private final WeakReference<BaseVideoUIActivity> activityRef;

        private MediaPathTask(BaseVideoUIActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Media... items) {
            // Only the first media item is resolved. A failed resolve returns null, which
            // onSingleFileSelected ignores.
            if (items != null && items.length > 0) {
                try {
                    return MediaPathResolver.resolve(items[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (activityRef.get() != null) {
                // The spinner is hidden even when the resolve failed.
                activityRef.get().hideLoadingSpinner();
                activityRef.get().onSingleFileSelected(result);
            }
        }
    }
}
