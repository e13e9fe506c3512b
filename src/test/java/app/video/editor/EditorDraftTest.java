/*
 * Checks the editor's drafts: the question on back, Discard, Save with a thumbnail, and reopening
 * from the launcher. It shares the editor e and its helpers with EditorMusicTest through static
 * imports. saveAll sets every feature a draft keeps, saves it, and reads back the file, and sig
 * flattens a draft's fields into one string so two drafts can be compared.
 */
package app.video.editor;

import static app.generator.AppDriver.*;
import static app.video.editor.EditorMusicTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.widget.ListView;
import app.generator.R;
import gl.VideoGlView;
import java.io.File;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import videodraft.VideoDraftParams;

@RunWith(RobolectricTestRunner.class)
public class EditorDraftTest {
    File draft;

    @Before
    public void open() throws Exception {
        start();
        // The first draft's file, which every test checks or reads.
        draft = new File(e.getFilesDir(), "drafts/video-editor-1/draft.dat");
    }

    @Test
    public void backAsksAndDiscardLeaves() {
        // With no panel open, one back press is enough to bring up the save dialog.
        Dialog d = back(1);
        assertEquals("Save a draft? Keep your edits as a draft to finish later. Discard Save",
                org.robolectric.Shadows.shadowOf(d.getWindow().getDecorView()).innerText());
        d.findViewById(android.R.id.button2).performClick(); // Discard
        idle();
        assertTrue(e.isFinishing());
        assertFalse(draft.exists());
    }

    @Test
    public void savesTheDraftAndThumbnail() throws Exception {
        VideoDraftParams d = saveAll();
        // The size 852 × 480 comes from the 480 output-size preference with ratio 16:9. Hi and Lo
        // are the free and locked texts, and the effect value 50 is the vignette step.
        assertEquals("[1, draft-1, 1, 852, 480, 2, 150, Hi, Lo, 1, tone.m4a, 1, 50, 1, 1]", sig(d));
        assertEquals(.5f, d.volume, 0);
        String thumb = draft.getParent() + "/thumb.png";
        assertEquals("file://" + thumb, d.thumbnailUri);
        assertEquals(288, android.graphics.BitmapFactory.decodeFile(thumb).getWidth()); // 0.6 of 480 px
    }

    @Test
    public void restoresAndSavesUnderItsId() throws Exception {
        VideoDraftParams saved = saveAll();
        // Setting the time to 0 means the later check lastModified() > 0 can show that the
        // reopened editor wrote the file again.
        draft.setLastModified(0);
        // the start offers it beside new videos, and picking it opens the editor
        Activity start = Robolectric.buildActivity(app.generator.LauncherActivity.class).setup().get();
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("draft-1 New videos", list.getItemAtPosition(0) + " " + list.getItemAtPosition(1));
        list.performItemClick(null, 0, 0);
        // Drops the launcher's dialog so that back(1) later returns null unless the reopened
        // editor shows a new one.
        ShadowDialog.reset();
        e = Robolectric.buildActivity(VideoEditorActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        giveSurface(e);
        // Four overlays and a vignette of 0.5, matching the saved effect value of 50, show that
        // the whole draft was restored before drawing.
        waitFor(() -> drawn() != null && drawn().overlays.size() == 4 && drawn().vignette == .5f);
        assertNotNull(music());
        // A reopened draft saves on back without asking, so no dialog appears.
        assertNull(back(1));
        waitFor(() -> e.isFinishing() && draft.lastModified() > 0 && read() != null);
        assertEquals(sig(saved), sig(read()));
    }

    private static String sig(VideoDraftParams d) {
        return all(d.draftId, d.draftName, d.ratioIndex, d.outputWidth, d.outputHeight, d.videoModels.size(),
                d.videoModels.get(0).startMs, d.textOverlays.get(0).text, d.lockedTextOverlays.get(0).text, d.stickerOverlays.size(),
                d.audio.title, d.effectType, d.effectValue, d.audioState, d.videoOverlays.size());
    }

    // all a draft keeps, then back and Save
    private VideoDraftParams saveAll() throws Exception {
        // Sets the output size preference, which becomes the 480 output height.
        common.PrefsHelper.getInstance().putString("PREF_OUTPUT_VIDEO_SIZE", "480");
        tap(R.id.btn_trim); step((android.widget.SeekBar) panel().getChildAt(1), true);
        tap(R.id.btn_overlay); tap("16:9");
        tap(EditorIds.effectButton); tap("Vignette");
        tap(EditorIds.audioButton); ((base.ChoiceRow) panel()).getChoice(1).performClick();
        e.onTextEntered("Hi"); e.onTextEntered("Lo");
        // Choosing the second text and tapping Lock moves "Lo" into the locked overlays, while
        // "Hi" stays a free text.
        e.onOverlayChanged(e.getTextOverlays().get(1)); tap("Lock");
        e.onSingleFileSelected(app.image.BundledImages.stickers(e).get(0).getPaths()[0]);
        e.addMusic(tone()); e.onVolumeChanged(.5f);
        // The second back press brings up the dialog. button1 is its positive button, Save.
        back(2).findViewById(android.R.id.button1).performClick();
        idle();
        // The loading view shows while the draft is being written.
        assertTrue(e.findViewById(R.id.loading_view).isShown());
        waitFor(() -> e.isFinishing() && read() != null);
        // Clears the dialog record so that later checks see only dialogs shown after this.
        ShadowDialog.reset();
        return read();
    }

    /**
     * Returns the latest dialog after n back taps, or null if none was ever shown.
     */
    private Dialog back(int n) {
        while (n-- > 0) tap(R.id.btn_back);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * null while the file is missing or cannot be loaded, so waitFor can keep polling until the
     * save lands.
     */
    private VideoDraftParams read() {
        try {
            return storage.DraftStorage.load(draft);
        } catch (Exception x) {
            return null;
        }
    }

    private static VideoGlView.DrawState drawn() {
        return ((VideoGlView) get("editView")).getDrawState();
    }
}
