package app.video.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.View;

import androidx.fragment.app.Fragment;

import dialogs.DialogBuilder;

import draft.DraftParams;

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

/**
 * Adds effect, text, audio and image panels, draft restore and export on top of the shared
 * playback handling.
 */
public class VideoEditorActivity extends BaseMediaActivity {
    private Fragment textFragment;
    private AudioFragment audioFragment2;
    private EffectFragment effectFragment2;

    @Override
    protected void bindViews() {
        super.bindViews();
        showFragment(mainFragment, 2);
    }

    @Override
    protected String getFilePrefix() {
        return "video-editor-";
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        // The restored draft is applied before the base class reacts to the playing state.
        applyDraftIfNeeded();
        super.onPlayingChanged(isPlaying);
    }

    @Override
    protected void showExitConfirmDialog() {
        // With a draft file already on disk it saves and exits without asking.
        if (draftFile != null && draftFile.exists()) {
            saveDraftAndExit();
        } else {
            DialogBuilder builder = Dialogs.INSTANCE.create(this, EditorStrings.exitTitle, EditorStrings.exitMessage);
            // "Discard" finishes without saving. "Save" goes to onContinueEditing, which saves and
            // exits despite its name.
            builder.setNegativeButton(EditorStrings.discardButton, this::onExitConfirm);
            builder.setPositiveButton(EditorStrings.saveButton, this::onContinueEditing);
            builder.show();
        }
    }

    @Override
    protected void fillDraftParams() {
        super.fillDraftParams();
        VideoDraftParams draftParams2 = (VideoDraftParams) draftParams;
        draftParams2.effectType = effectFragment2.getEffectType();
        Object effectParam = effectFragment2.getEffectParam();
        // Types 1 and 4 need an Integer param, 3 a LutProvider, and 2 an ImageProvider whose first
        // image is kept. Any other type leaves the effect fields as they were.
        switch (draftParams2.effectType) {
            case 1:
                draftParams2.effectValue = (int)effectParam;
                break;
            case 4:
                draftParams2.effectValue = (int)effectParam;
                break;
            case 3:
                draftParams2.effectValue = ((LutProvider)effectParam).getLutId();
                break;
            case 2:
                draftParams2.effectImage = ((ImageProvider)effectParam).getPaths()[0];
                break;
        }
        draftParams2.audioState = audioFragment2.getAudioState();
        fillVideoOverlays(draftParams2);
    }

    @Override
    public void onSurfaceReady(SurfaceTexture surface) {
        super.onSurfaceReady(surface);
        // The current effect is re-applied each time a surface becomes ready.
        updateEffect(effectFragment2.getEffectType(), effectFragment2.getEffectParam());
    }

    @Override
    protected void applyDraftIfNeeded() {
        // Runs only for a restored VideoDraftParams and only while draftApplied is false. The
        // effect is restored into the fragment, then pushed to the view.
        if (restoredDraftParams instanceof VideoDraftParams &&! draftApplied) {
            super.applyDraftIfNeeded();
            VideoDraftParams draftParams2 = (VideoDraftParams)restoredDraftParams;
            effectFragment2.restoreEffect(draftParams2.effectType, draftParams2.effectValue, draftParams2.effectImage);
            updateEffect(effectFragment2.getEffectType(), effectFragment2.getEffectParam());
            audioFragment2.restoreAudioState(draftParams2.audioState);
            if (editView != null) {
                editView.restoreDraft(draftParams2, getRestoreParam());
            }
        }
    }

    @Override
    public void onBtnClick(View view) {
        int id = view.getId();
        if (id == EditorIds.effectButton) {
            showFragment(effectFragment2, 2);
        } else if (id == EditorIds.textButton) {
            showFragment(textFragment, 2);
        } else if (id == EditorIds.audioButton) {
            showFragment(audioFragment2, 2);
        }
        super.onBtnClick(view);
    }

    @Override
    public void startExport(Intent intent) {
        // A new intent replaces the one passed in, so extras on the incoming intent are not
        // forwarded.
        Intent intent1 = new Intent(this, ServiceClasses.workerService);
        intent1.putExtra("INTENT_SERVICE_CLASS", ServiceClasses.videoEditorTask);
        super.startExport(intent1);
    }

    @Override
    protected void setupFragments() {
        super.setupFragments();
        audioFragment2 = new AudioFragment();
        audioFragment2.setListener(this::onEffectSelected);
        effectFragment2 = new EffectFragment();
        effectFragment2.setListener(this::updateEffect);
        textFragment = new TextStyleFragment();
        TextStyleFragment textFragment2 = (TextStyleFragment) textFragment;
        textFragment2.setListener(new TextStyleFragment.Listener() {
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

        effectFragment = new ImageFragment();
        ImageFragment effectFragment = (ImageFragment) this.effectFragment;
        effectFragment.setListener(this::setEffectParam);
    }

    @Override
    protected void setupEditView() {
        editView = new VideoEditView(this, this, debugLog);
        super.setupEditView();
    }

    @Override
    protected void saveDraftThumbnail(Bitmap thumbnail) {
        super.saveDraftThumbnail(thumbnail);
        DraftParams draftParams1 = draftParams;
        if (draftParams1 instanceof VideoDraftParams) {
            VideoDraftParams draftParams2 = (VideoDraftParams) draftParams1;
            // Overlays are read from the view on the calling thread. Only the file write runs on
            // the new thread, with the same params object.
            fillVideoOverlays(draftParams2);
            new Thread(
                    () -> saveProjectFile(draftParams2)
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
        requestRender();
    }

    private void onEffectSelected(int index, ImageProvider imageProvider) {
        ((VideoEditView) editView).applyImage(imageProvider);
    }

    private void saveProjectFile(VideoDraftParams draftParams) {
        try {
            // Failures are logged and reported, never rethrown, so a failed save leaves no trace
            // for the caller.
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
            overlays.add(new VideoOverlayData(item));
        }
        draftParams.videoOverlays = overlays;
    }

    public int getDrawMode() {
        // Falls back to mode 1 before the edit view exists; getLayoutCount falls back to 0.
        return editView!=null ? ((VideoEditView)editView).getDrawMode() : 1;
    }

    public int getLayoutCount() {
        return editView==null ? 0 : ((VideoEditView) editView).getLayoutCount();
    }
}
