/*
 * Checks the column count a ColumnGridLayoutManager picks under Robolectric. The test hands it its
 * RecyclerView through recyclerViewRef, sizes the view with layout(), then asks computeSpanCount,
 * passing the minimum of 2. On a large mdpi screen the count follows the width once a global
 * layout pass has run; on the default screen it stays at the minimum.
 */
package com.bravato.jaiponggagakmp3;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-mdpi")
    public void largeScreenSpanFollowsTheWidthOnceLaidOut() {
        RecyclerView view = new RecyclerView(app);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 2);
        view.setLayoutManager(manager);
        // Set directly, since computeSpanCount measures the view it reaches through this
        // reference.
        manager.recyclerViewRef = new WeakReference<RecyclerView>(view);

        // not laid out yet: the minimum, and the count is set after layout
        assertEquals(2, manager.computeSpanCount(2));
        // At mdpi one pixel is one dp, so 2560 wide at the ideal 640 gives 4 columns.
        view.layout(0, 0, 2560, 100);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());

        // columns of 600 are nearer the ideal 640 than columns of 400
        view.layout(0, 0, 1200, 100);
        assertEquals(2, manager.computeSpanCount(2));
        view.layout(0, 0, 1900, 100);
        assertEquals(3, manager.computeSpanCount(2));
    }

    @Test
    public void otherScreensKeepTheMinimum() {
        RecyclerView view = new RecyclerView(app);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 2);
        // Only the reference is set here, with no setLayoutManager, and the same 2560 width still
        // yields just the minimum under the default screen configuration.
        manager.recyclerViewRef = new WeakReference<RecyclerView>(view);
        view.layout(0, 0, 2560, 100);
        assertEquals(2, manager.computeSpanCount(2));
    }
}
