/*
 * Checks that WatchChooseAdapter, built over the logged-in account's watch list, moves its choice
 * to the tapped row and redraws both checkboxes. The stub server lives only inside the test and is
 * stopped in finally, so a failed assertion still frees it.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.obsalin.watch2.Iflytek.UI.Shared.TestLists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WatchChooseAdapterTest {

    @Test
    public void clickedWatchBecomesTheChosenOne() {
        StubServer server = TestBackend.start();
        try {
            TestBackend.login();
            WatchChooseAdapter adapter = new WatchChooseAdapter(RuntimeEnvironment.getApplication(),
                    AppManager.getInstance().getWatchManager().getWatchList(), 0);
            RecyclerView list = TestLists.show(adapter);

            // Row 1 is the seed's second watch.
            View second = TestLists.row(list, 1);
            assertEquals("Xiaohong", ((TextView) second.findViewById(R.id.tv_watch_name)).getText().toString());
            second.performClick();
            assertEquals(1, adapter.getSelectedPosition());
            // Both rows are read again after the click because the adapter must rebind them.
            assertFalse(((CheckBox) TestLists.row(list, 0).findViewById(R.id.cb_watch_select)).isChecked());
            assertTrue(((CheckBox) TestLists.row(list, 1).findViewById(R.id.cb_watch_select)).isChecked());
        } finally {
            TestBackend.stop(server);
        }
    }
}
