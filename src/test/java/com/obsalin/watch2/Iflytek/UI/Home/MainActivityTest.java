/*
 * Drives the logged-in home screen under Robolectric and checks which activity each function entry
 * starts, and with which extras. Entries are found by the tag on the children of
 * ll_home_functions. The chat entry instead opens a dialog: its list is found by a depth-first
 * search of the dialog's views, waited on until it has rows, laid out by hand, then clicked. Every
 * check reads the next started intent from the activity's shadow, so each click must be followed
 * by its own read, in order.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.AppStart;
import com.obsalin.watch2.Iflytek.AppStartTestBase;
import com.obsalin.watch2.Iflytek.UI.Album.AlbumDetailActivity;
import com.obsalin.watch2.Iflytek.UI.Chat.ChatActivity;
import com.obsalin.watch2.Iflytek.UI.Contact.ContactsActivity;
import com.obsalin.watch2.Iflytek.UI.Schedule.ScheduleActivity;
import com.obsalin.watch2.Iflytek.UI.Stat.StatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppStartTestBase {

    /**
     * Searches only the direct children of ll_home_functions, matching by tag; an unknown key
     * fails the test with an AssertionError instead of returning null.
     */
    private static View entry(MainActivity main, String key) {
        ViewGroup functions = (ViewGroup) main.findViewById(R.id.ll_home_functions);
        for (int i = 0; i < functions.getChildCount(); i++) {
            if (key.equals(functions.getChildAt(i).getTag())) {
                return functions.getChildAt(i);
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /**
     * Pre-order depth-first search: the view itself is tested before its children, the first
     * RecyclerView met wins, and null comes back when the subtree holds none.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theChatEntryListsTheGroupsAndOpensOne() {
        MainActivity main = AppStart.startLoggedIn();
        entry(main, "chat").performClick();
        // The latest dialog is the one the chat click just showed; its decor view is searched
        // because the list lives in the dialog's own window, not in the activity's.
        final RecyclerView groups = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        AppStart.idleUntil(() -> groups.getAdapter().getItemCount() > 0);
        // Without a measure and layout pass the RecyclerView creates no child views, so
        // findViewHolderForAdapterPosition(0) would return null; 800 by 1200 leaves room for the
        // first row.
        groups.measure(0, 0);
        groups.layout(0, 0, 800, 1200);
        groups.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("INTENT_KEY_GROUP_ID").length() > 0);
    }

    @Test
    public void eachHomeEntryOpensItsScreen() {
        MainActivity main = AppStart.startLoggedIn();
        entry(main, "remote_camera").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), started.getComponent().getClassName());
        // Remote camera and album start the same activity, told apart only by the album-type
        // extra.
        assertEquals(AlbumDetailActivity.ALBUM_TYPE_REMOTE_CAMERA,
                started.getIntExtra(AlbumDetailActivity.INTENT_KEY_ALBUM_TYPE, 0));
        entry(main, "album").performClick();
        assertEquals(AlbumDetailActivity.ALBUM_TYPE_WATCH,
                shadowOf(main).getNextStartedActivity().getIntExtra(AlbumDetailActivity.INTENT_KEY_ALBUM_TYPE, 0));

        // The two arrays are paired by index: keys[i] must start screens[i], so both must keep the
        // same length and order.
        Class<?>[] screens = {StatActivity.class, ScheduleActivity.class, ContactsActivity.class, LearnActivity.class};
        String[] keys = {"statistic", "schedule", "contacts", "english"};
        for (int i = 0; i < keys.length; i++) {
            entry(main, keys[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
