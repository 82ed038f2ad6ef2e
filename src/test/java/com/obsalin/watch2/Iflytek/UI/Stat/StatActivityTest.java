/*
 * Drives the statistics screen against a fresh, logged-in stub server per test, using the current
 * watch's id to add chats and to read the server's copy. Screen state is checked through the
 * RecyclerView's adapter, with chats reading the adapter's private chatList by reflection. waitFor
 * runs the main looper until an asynchronous reply has reached the list or view. The chat test is
 * one ordered story: first load, poll, pull for older chats, local clear, then poll again.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Stat.DeviceChatInfo;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StatActivityTest {

    private StubServer server;
    private String watchId;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
        watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Up to 1000 passes of looper work with 5 ms sleeps, then a final assertion so that a timeout
     * fails the test.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(done.call());
    }

    @SuppressWarnings("unchecked")
    private static List<DeviceChatInfo> chats(RecyclerView list) throws Exception {
        // Works only when the list's adapter is a DeviceChatAdapter; Field.get on any other
        // adapter throws IllegalArgumentException.
        Field f = DeviceChatAdapter.class.getDeclaredField("chatList");
        f.setAccessible(true);
        return (List<DeviceChatInfo>) f.get(list.getAdapter());
    }

    @Test
    public void chatLogLoadsPollsPullsOlderAndClearsLocally() throws Exception {
        // 3 seed chats and 22 more: the first load shows the latest 20.
        for (int i = 0; i < 22; i++) server.watchAddsChat(watchId, "问" + i, "答" + i);
        // With 25 chats on the server the newest 20 are listed oldest first, so index 19 is the
        // last one added, with the answer 答21.
        StatActivity activity = Robolectric.buildActivity(StatActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_device_chat);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("答21", chats(list).get(19).getAnswerText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_delete_device_chat_msg).getVisibility());

        server.watchAddsChat(watchId, "今天天气怎么样", "今天晴");
        // Advancing the looper clock by 10 seconds must be enough for the screen's polling to pick
        // up the new chat, which is appended as index 20.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        assertEquals("今天晴", chats(list).get(20).getAnswerText());

        // Pull to refresh fetches the 5 chats before the first one listed.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.srl_device_chat);
        // The refresh listener is taken from SwipeRefreshLayout's private field and called
        // directly, since no swipe gesture is simulated.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 26);
        // 20 + 1 + 5 = 26 rows, and the oldest one now shown must have chat id 101.
        assertEquals(101, chats(list).get(0).getChatId());

        activity.findViewById(R.id.iv_delete_device_chat_msg).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty_hint).getVisibility());
        // Cleared on the phone only: the server keeps them, and the next poll brings only newer ones.
        assertEquals(26, server.getWatchState(watchId).getJSONArray("chats").size());
        // watchAddsChat returns the new chat's id, which must be the only row after the next poll,
        // so cleared chats are not fetched again.
        long newest = server.watchAddsChat(watchId, "讲个故事", "从前有座山");
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(newest, chats(list).get(0).getChatId());
    }

    @Test
    public void sportTabShowsTheReport() throws Exception {
        StatActivity activity = Robolectric.buildActivity(StatActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // The expected step count is read from the server's seeded status rather than fixed here,
        // and the screen must format it into the label.
        int walkNum = server.getWatchState(watchId).getJSONObject("status").getIntValue("walknum");
        final TextView walk = (TextView) activity.findViewById(R.id.tv_walk_num);
        waitFor(() -> walk.getText().toString().equals("步数：" + walkNum + " 步"));
        assertEquals("距离：2300 米", ((TextView) activity.findViewById(R.id.tv_distance)).getText().toString());
        assertEquals("消耗：150 千卡", ((TextView) activity.findViewById(R.id.tv_calories)).getText().toString());
    }
}
