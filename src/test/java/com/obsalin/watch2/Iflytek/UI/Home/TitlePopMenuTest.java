/*
 * Checks that a watch picked in the title's pop-up menu becomes current. A click on the title
 * shows the TitlePopMenu fragment and its list is read from the fragment's dialog. After the pick
 * the test checks the current watch id, the title text, and that the fragment is gone.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.AppStart;
import com.obsalin.watch2.Iflytek.AppStartTestBase;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitlePopMenuTest extends AppStartTestBase {

    @Test
    public void aWatchPickedInTheMenuBecomesCurrent() {
        MainActivity main = AppStart.startLoggedIn();
        TextView title = (TextView) main.findViewById(R.id.tv_main_title);
        title.performClick();
        AppStart.idle();

        // Found only by the tag "TitlePopMenu", so the menu must be shown under that tag.
        TitlePopMenu menu = (TitlePopMenu) main.getSupportFragmentManager().findFragmentByTag("TitlePopMenu");
        RecyclerView watches = (RecyclerView) menu.getDialog().findViewById(R.id.rv_pop_menu);
        // the account's two watches and the entry that adds one
        assertEquals(3, watches.getAdapter().getItemCount());
        // Position 1 holds the second watch, and that row's item view is itself the TextView.
        TextView second = (TextView) watches.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Xiaohong", second.getText().toString());
        second.performClick();
        AppStart.idle();

        assertEquals("865000000000002", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        assertEquals("Xiaohong", title.getText().toString());
        // A null lookup shows that the menu was dismissed after the pick.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TitlePopMenu"));
    }
}
