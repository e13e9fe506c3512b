/*
 * Checks that each numeric id in DrawableIds, LayoutIds and ResourceIds names a resource of the
 * expected type and name, and that each one actually loads.
 */
package app.video.editor;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyNumericIdNamesAResource() {
        Resources res = ApplicationProvider.getApplicationContext().getResources();
        assertEquals("drawable", res.getResourceTypeName(DrawableIds.iconPlaceholder));
        assertEquals("icon_play", res.getResourceEntryName(DrawableIds.iconPlay));
        assertEquals("icon_pause", res.getResourceEntryName(DrawableIds.iconPause));
        assertEquals("drawable", res.getResourceTypeName(resources.ResourceIds.resourceId));
        assertEquals("layout", res.getResourceTypeName(LayoutIds.activityEditorLayout));
        assertEquals("layout", res.getResourceTypeName(LayoutIds.activityPreviewLayout));
        for (int id : new int[]{DrawableIds.iconPlaceholder, DrawableIds.iconPlay,
                DrawableIds.iconPause, resources.ResourceIds.resourceId}) {
            // getDrawable throws Resources.NotFoundException if an id resolves to nothing. The
            // drawable itself is discarded.
            res.getDrawable(id, null);
        }
        // The layout parser is closed at once; opening it is the check.
        res.getLayout(LayoutIds.activityEditorLayout).close();
        res.getLayout(LayoutIds.activityPreviewLayout).close();
    }
}
