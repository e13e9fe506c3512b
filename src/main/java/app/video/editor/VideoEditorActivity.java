/*
 * Editor screen built on BaseMediaActivity that adds effect, text style, audio and image panels,
 * saves drafts and starts export. setupEditView creates a VideoEditView before the base setup
 * registers it, and setupFragments wires each panel's listener to that view. fillDraftParams
 * records the effect, audio state and overlays. applyDraftIfNeeded restores them once, the first
 * time playback state changes. saveDraftThumbnail writes the project file on a new thread, and
 * leaving the screen saves or asks depending on whether a draft file already exists.
 */
package app.video.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.View;

import androidx.fragment.app.Fragment;

import dialogs.DialogBuilder;

import helpers.Dialogs;

import media.ImageProvider;

import overlay.OverlayItem;

import lut.LutProvider;

import debug.DebugLog;

import service.ServiceClasses;

import storage.DraftStorage;

import java.util.ArrayList;
import java.util.List;

import panels.AudioFragment;
import panels.EffectFragment;
import panels.ImageFragment;
import panels.TextStyleFragment;

import videodraft.VideoDraftParams;

import videoedit.VideoEditView;

import videooverlay.VideoOverlayData;

public class VideoEditorActivity extends BaseMediaActivity {
    private Fragment textFragment;
    private AudioFragment audioFragment;
    private EffectFragment effectTypeFragment;

    @Override
    protected void bindViews() {
        super.bindViews();
        // The main panel is shown once the views from the base class are bound.
        showFragment(mainFragment, 2);
    }

    @Override
    protected String getFilePrefix() {
        return "video-editor-";
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        // Restoring the draft here, before the base reacts to the play state, means effects and
        // overlays are in place when playback starts; restoring happens only while draftApplied is
        // false.
        applyDraftIfNeeded();
        super.onPlayingChanged(isPlaying);
    }

    @Override
    protected void showExitConfirmDialog() {
        // An existing draft file is saved over without asking. Otherwise a dialog offers discard,
        // which finishes the activity, or save, which calls saveDraftAndExit.
        if (draftFile != null && draftFile.exists()) {
            saveDraftAndExit();
        } else {
            DialogBuilder builder = Dialogs.INSTANCE.create(this, EditorStrings.exitTitle, EditorStrings.exitMessage);
            builder.setNegativeButton(EditorStrings.discardButton, this::onExitConfirm);
            builder.setPositiveButton(EditorStrings.saveButton, this::onContinueEditing);
            builder.show();
        }
    }

    @Override
    protected void fillDraftParams() {
        super.fillDraftParams();
        VideoDraftParams videoDraftParams = (VideoDraftParams) draftParams;
        videoDraftParams.effectType = effectTypeFragment.getEffectType();
        Object effectParam = effectTypeFragment.getEffectParam();
        // How effectValue is stored depends on the type: types 1 and 4 keep the int parameter,
        // type 3 keeps the LUT id, and type 2 keeps only the first image path in effectImage. Any
        // other type stores no value.
        switch (videoDraftParams.effectType) {
            case 1:
                videoDraftParams.effectValue = (int)effectParam;
                break;
            case 4:
                videoDraftParams.effectValue = (int)effectParam;
                break;
            case 3:
                videoDraftParams.effectValue = ((LutProvider)effectParam).getLutId();
                break;
            case 2:
                videoDraftParams.effectImage = ((ImageProvider)effectParam).getPaths()[0];
                break;
        }
        videoDraftParams.audioState = audioFragment.getAudioState();
        fillVideoOverlays(videoDraftParams);
    }

    @Override
    public void onSurfaceReady(SurfaceTexture surface) {
        super.onSurfaceReady(surface);
        // Re-sends the current effect once the surface exists, after the base has posted player
        // setup.
        updateEffect(effectTypeFragment.getEffectType(), effectTypeFragment.getEffectParam());
    }

    @Override
    protected void applyDraftIfNeeded() {
        // Restores only a video draft, and only once.
        if (restoredDraftParams instanceof VideoDraftParams &&! draftApplied) {
            super.applyDraftIfNeeded();
            VideoDraftParams videoDraftParams = (VideoDraftParams)restoredDraftParams;
            effectTypeFragment.restoreEffect(videoDraftParams.effectType, videoDraftParams.effectValue, videoDraftParams.effectImage);
            updateEffect(effectTypeFragment.getEffectType(), effectTypeFragment.getEffectParam());
            audioFragment.restoreAudioState(videoDraftParams.audioState);
            if (editView != null) {
                // The edit view may not exist yet, so the overlay restore is skipped then.
                editView.restoreDraft(videoDraftParams, getVideoWhRatio());
            }
        }
    }

    @Override
    public void onBtnClick(View view) {
        int id = view.getId();
        if (id == EditorIds.effectButton) {
            showFragment(effectTypeFragment, 2);
        } else if (id == EditorIds.textButton) {
            showFragment(textFragment, 2);
        } else if (id == EditorIds.audioButton) {
            showFragment(audioFragment, 2);
        }
        super.onBtnClick(view);
    }

    @Override
    public void startExport(Intent intent) {
        // The intent passed in is not used; export always runs through the worker service with the
        // video editor task class.
        Intent exportIntent = new Intent(this, ServiceClasses.workerService);
        exportIntent.putExtra("INTENT_SERVICE_CLASS", ServiceClasses.videoEditorTask);
        super.startExport(exportIntent);
    }

    @Override
    protected void setupFragments() {
        super.setupFragments();
        audioFragment = new AudioFragment();
        // The audio panel's callback goes to onEffectSelected, which hands its ImageProvider to
        // the edit view.
        audioFragment.setListener(this::onEffectSelected);
        effectTypeFragment = new EffectFragment();
        effectTypeFragment.setListener(this::updateEffect);
        textFragment = new TextStyleFragment();
        TextStyleFragment textStyleFragment = (TextStyleFragment) textFragment;
        textStyleFragment.setListener(new TextStyleFragment.Listener() {
            @Override
            public void onColorChanged(int color) {
                editView.setTextColor(color);
            }

            @Override
            public void onAlignmentChanged(int alignment) {
                editView.setTextAlign(alignment);
            }

            @Override
            public void onBackgroundColorChanged(int bgColor) {
                editView.setTextBackgroundColor(bgColor);
            }

            @Override
            public void onFontChanged(int fontResId) {
                editView.setTextFont(fontResId);
            }
        });

        // Fills the base class's effectFragment field with an ImageFragment, whose selections
        // reach the view through setEffectParam.
        effectFragment = new ImageFragment();
        ImageFragment imageFragment = (ImageFragment) effectFragment;
        imageFragment.setListener(this::setEffectParam);
    }

    @Override
    protected void setupEditView() {
        // The view is created before super so that the base setup registers it; the VideoEditView
        // casts in this class depend on this.
        editView = new VideoEditView(this, this, debugLog);
        super.setupEditView();
    }

    @Override
    protected void saveDraftThumbnail(Bitmap thumbnail) {
        super.saveDraftThumbnail(thumbnail);
        if (draftParams instanceof VideoDraftParams) {
            VideoDraftParams videoDraftParams = (VideoDraftParams) draftParams;
            // Overlays are refreshed before the copy is written, and saveProjectFile logs any
            // failure instead of throwing on the background thread.
            fillVideoOverlays(videoDraftParams);
            new Thread(
                    () -> saveProjectFile(videoDraftParams)
            ).start();
        }
    }

    private void onContinueEditing(DialogInterface dialog, int which) {
        saveDraftAndExit();
    }

    private void onExitConfirm(DialogInterface dialog, int which) {
        finish();
    }

    private void setEffectParam(int index, int valueIndex, ImageProvider imageProvider) {
        ((VideoEditView) editView).applyEffectParam(index, valueIndex, imageProvider);
    }

    private void updateEffect(int effect, Object param) {
        ((VideoEditView) editView).applyEffect(effect, param);
        // Asks for a render so the effect shows while paused; during playback new frames show it
        // anyway.
        requestRender();
    }

    private void onEffectSelected(int index, ImageProvider imageProvider) {
        ((VideoEditView) editView).applyImage(imageProvider);
    }

    private void saveProjectFile(VideoDraftParams draftParams) {
        try {
            DraftStorage.save(draftParams, draftFile);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logException(e);
        }
    }

    private void fillVideoOverlays(VideoDraftParams draftParams) {
        List<OverlayItem> overlayItems = ((VideoEditView) editView).getVideoOverlays();
        List<VideoOverlayData> overlays = new ArrayList<>();
        for (OverlayItem item:overlayItems) {
            // Each overlay item from the view becomes a VideoOverlayData entry for the draft.
            overlays.add(new VideoOverlayData(item));
        }
        draftParams.videoOverlays = overlays;
    }

    public int getDrawMode() {
        // Falls back to mode 1 before the edit view exists.
        return editView!=null ? ((VideoEditView)editView).getDrawMode() : 1;
    }

    public int getLayoutCount() {
        // Reports 0 layouts before the edit view exists.
        return editView==null ? 0 : ((VideoEditView) editView).getLayoutCount();
    }
}
