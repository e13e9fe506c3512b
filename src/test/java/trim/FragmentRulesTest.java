/*
 * Runs two fragments inside a Robolectric activity and checks, through the views they build, that
 * the trim panel keeps its start before its end and that the sticker picker caps its selection.
 * Both tests record listener calls as strings in the shared calls list, so one toString comparison
 * checks what was reported and in what order.
 */
package trim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import picker.StickerFragment;

@RunWith(RobolectricTestRunner.class)
public class FragmentRulesTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Arguments are set before the add so they are in place when the fragment builds its views,
     * and commitNow makes getView non-null on return; the panel handed back is whatever
     * AppDriver.controls makes of that view.
     */
    private static ViewGroup show(Fragment fragment, Bundle args) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return app.generator.AppDriver.controls(fragment.getView());
    }

    @Test
    public void trimKeepsStartBeforeEnd() {
        TrimFragment fragment = new TrimFragment();
        fragment.setListener(new TrimFragment.Listener() {
            @Override
            public void onStartChanged(int ms) {
                calls.add("start " + ms);
            }

            @Override
            public void onEndChanged(int ms) {
                calls.add("end " + ms);
            }
        });
        Bundle args = new Bundle();
        args.putInt(TrimFragment.BUNDLE_VIDEO_LENGTH, 10000);
        args.putInt(TrimFragment.BUNDLE_VIDEO_START_TIME, 2000);
        args.putInt(TrimFragment.BUNDLE_VIDEO_END_TIME, 8000);
        ViewGroup panel = show(fragment, args);
        // Children 1 and 3 of the panel are the start and end bars.
        SeekBar start = (SeekBar) panel.getChildAt(1);
        SeekBar end = (SeekBar) panel.getChildAt(3);

        // Start asks for 9000 while end sits at 8000, so it is expected to stop one below end, at
        // 7999, and report that value; end then asks for 1000, below the start, and is expected to
        // stay at 8000 with no report.
        shadowOf(start).getOnSeekBarChangeListener().onProgressChanged(start, 9000, true);
        shadowOf(end).getOnSeekBarChangeListener().onProgressChanged(end, 1000, true);

        assertEquals(7999, start.getProgress());
        assertEquals(8000, end.getProgress());
        assertEquals("[start 7999]", calls.toString());
    }

    @Test
    public void stickersStopAtTheMaximum() {
        StickerFragment fragment = new StickerFragment();
        fragment.setOnImagesSelectedListener(paths -> calls.add(paths.length + " stickers"));
        Bundle args = new Bundle();
        args.putInt(StickerFragment.MAX_STICKER_COUNT, 2);
        LinearLayout page = (LinearLayout) show(fragment, args);
        GridLayout grid = (GridLayout) page.getChildAt(0);

        // With a maximum of 2, tapping every cell must leave only two picked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performClick();
        }
        // Tapping a picked cell and then another one is still expected to end with exactly two.
        grid.getChildAt(0).performClick();
        grid.getChildAt(3).performClick();
        ((Button) page.getChildAt(1)).performClick();

        assertEquals("[2 stickers]", calls.toString());
    }
}
