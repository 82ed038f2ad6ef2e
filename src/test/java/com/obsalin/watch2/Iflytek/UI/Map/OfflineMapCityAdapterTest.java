/*
 * Drives the offline map city adapter through a whole download while Robolectric's main looper is
 * paused. The row at position 5 is made the local city, and its button starts the download. The
 * test then advances the looper clock by multiples of OfflineMapManager.TICK_MS and binds the row
 * again after each step, so its status text, button and progress bar can be read. The fields keep
 * the adapter, the parent for getView and the last row, so every bind recycles the same view and
 * its ViewHolder tag.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapCityAdapterTest {

    private OfflineMapCityAdapter adapter;
    private FrameLayout parent;
    private View row;

    /** What a ListView does on notifyDataSetChanged: the row is bound again. */
    private OfflineMapCityAdapter.ViewHolder rebind(long millis) {
        // Advancing the clock first runs every tick the manager posted in that span, so the bind
        // that follows sees the new progress. The idle afterwards drains anything the bind itself
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        row = adapter.getView(5, row, parent);
        shadowOf(Looper.getMainLooper()).idle();
        return (OfflineMapCityAdapter.ViewHolder) row.getTag();
    }

    @Test
    public void downloadStartsPausesAndResumes() {
        Context context = RuntimeEnvironment.getApplication();
        AppManager.init(context);
        adapter = new OfflineMapCityAdapter(context);
        parent = new FrameLayout(context);
        OfflineMapManager manager = adapter.getOfflineMapManager();
        // Making item 5 the model's local city before the first bind is what adds the current-city
        // suffix to its name.
        AppManager.getInstance().getMapModel().localCity = adapter.getItem(5);

        OfflineMapCityAdapter.ViewHolder views = rebind(0);
        assertEquals("合肥市（当前城市）", views.cityName.getText().toString());
        assertEquals("下载", views.downloadButton.getText().toString());

        views.downloadButton.performClick();
        // The steps imply ten points per tick: three ticks give 30%, two more after resuming give
        // 50%, and ten more end the download.
        views = rebind(OfflineMapManager.TICK_MS * 3);
        assertEquals("下载中30%", views.statusText.getText().toString());
        assertEquals(View.GONE, views.downloadButton.getVisibility());

        manager.pause();
        views = rebind(OfflineMapManager.TICK_MS * 3);
        assertEquals("已暂停30%", views.statusText.getText().toString());
        assertEquals(View.VISIBLE, views.downloadButton.getVisibility());
        assertEquals(30, views.progressBar.getProgress());

        views.downloadButton.performClick();
        views = rebind(OfflineMapManager.TICK_MS * 2);
        assertEquals("下载中50%", views.statusText.getText().toString());
        views = rebind(OfflineMapManager.TICK_MS * 10);
        assertEquals("下载完成", views.statusText.getText().toString());
    }
}
