package app.generator;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.video.editor.VideoEditorActivity;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric the way Android would: bundled clips on the phone's storage, the
 * phone's decoders, the launcher, the system picker's answer, the permission granted, the GL
 * view's surface.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** A bundled clip copied to the phone; what the phone's retriever reads from it is registered. */
    public static Uri clip(String name) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File file = new File(context.getExternalFilesDir("Movies"), name);
        try (InputStream in = AppDriver.class.getResourceAsStream("/clips/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.getPath());
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            fact(file, MediaMetadataRetriever.METADATA_KEY_DURATION, format.getLong(MediaFormat.KEY_DURATION) / 1000);
            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                fact(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, format.getInteger(MediaFormat.KEY_WIDTH));
                fact(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, format.getInteger(MediaFormat.KEY_HEIGHT));
                fact(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, format.getInteger(MediaFormat.KEY_ROTATION));
            }
        }
        extractor.release();
        return Uri.fromFile(file);
    }

    private static void fact(File file, int key, long value) {
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), key, String.valueOf(value));
    }

    /**
     * The phone's H.264 and AAC decoders, for the player. A player that an earlier test left
     * running may have read the codec list while none were registered, and the platform keeps
     * what it read until a reset: so the list is reset and filled under the platform's lock.
     */
    public static void decoders() {
        synchronized (ReflectionHelpers.getStaticField(MediaCodecList.class, "sInitLock")) {
            ShadowMediaCodecList.reset();
            for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
                boolean video = mime.startsWith("video");
                MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
                level.profile = video ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                        : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                level.level = video ? MediaCodecInfo.CodecProfileLevel.AVCLevel51 : 0;
                ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                        .setName("c2.android." + (video ? "avc" : "aac") + ".decoder")
                        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                                .setMediaFormat(video ? MediaFormat.createVideoFormat(mime, 1920, 1080)
                                        : MediaFormat.createAudioFormat(mime, 48000, 2))
                                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                                .setColorFormats(video ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                                .build())
                        .build());
            }
        }
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Launcher, picker answered with the clips, the editor it opens, the permission granted. */
    public static VideoEditorActivity openEditor(Uri... clips) {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(launcher);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("videos", clips[0]);
        for (int i = 1; i < clips.length; i++) {
            picked.addItem(new ClipData.Item(clips[i]));
        }
        Intent answer = new Intent();
        answer.setClipData(picked);
        shadow.receiveResult(pick, Activity.RESULT_OK, answer);
        Intent open = shadow.getNextStartedActivity();
        assertNotNull(open);
        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, open).setup().get();
        grantAsked(editor);
        return editor;
    }

    /** Grants what the activity asked for, as the user would. */
    public static void grantAsked(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
    }

    /** The GL view in the preview gets its window surface, as Android gives it once attached. */
    public static GLSurfaceView giveSurface(Activity editor) {
        ViewGroup preview = editor.findViewById(R.id.preview_container);
        GLSurfaceView view = (GLSurfaceView) preview.getChildAt(0);
        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 480);
        return view;
    }

    /** A panel's controls: the view, or the one inside it when the panel scrolls. */
    public static ViewGroup controls(View panel) {
        return (ViewGroup) (panel instanceof android.widget.ScrollView ? ((ViewGroup) panel).getChildAt(0) : panel);
    }

    /** Lets time pass on the main looper (and ExoPlayer's clock) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A PNG of the activity's window under target/screens/. */
    public static File screenshot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // a dialog's window, dimmed around, over the activity's
            View window = dialog.getWindow().getDecorView();
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
