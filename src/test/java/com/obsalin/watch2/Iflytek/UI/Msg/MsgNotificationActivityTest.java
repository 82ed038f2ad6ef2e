/*
 * Exercises the message overview and its category screens against the stub server's seed data.
 * setUp starts the server, logs in, opens the overview and waits for its five rows: four message
 * categories and one bind-request row. Each test then either clicks a row, takes the intent the
 * overview started and builds the category screen from it, or works the edit dialog. Checks read
 * the UI through row and text on laid-out lists. They also read the state behind it: the local
 * WatchDatabase counts, the repository's bind requests and the members the stub server holds for
 * WATCH_ID.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgRepository;
import com.obsalin.watch2.Iflytek.Model.Shared.WatchDatabase;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MsgNotificationActivityTest {

    /**
     * Read back from the stub server to count the watch's members after a request is accepted or
     * refused.
     */
    private static final String WATCH_ID = "865000000000001";

    private StubServer server;
    private ActivityController<MsgNotificationActivity> controller;
    private RecyclerView list;
    private WatchDatabase store;
    private MsgRepository repository;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
        store = AppManager.getInstance().getWatchDataStore();
        repository = AppManager.getInstance().getBindRequestModel();
        // the overview fetches both lists: the four categories of the seed and its one pending request
        controller = Robolectric.buildActivity(MsgNotificationActivity.class).setup();
        list = (RecyclerView) controller.get().findViewById(R.id.rv_message_notification);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 5;
            }
        });
        // The rows arrive asynchronously, so the count is awaited first. The layout then creates
        // the view holders that row and text look up by position.
        layout(list);
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void overviewShowsTheLatestOfEachCategoryAndThePendingRequest() {
        // the seed's newest message of each category (20, 0, 50, 10) is the one the app keeps as its latest
        String[] titles = {"The watch was taken off", "SOS alarm from Xiaoming",
                "Xiaoming stayed at one place for a long time", "SMS received by the watch"};
        for (int i = 0; i < titles.length; i++) {
            // Positions 0 to 3 follow the order of titles, each still unread from the seed.
            assertEquals(titles[i], text(list, i, R.id.tv_item_title));
            assertEquals(View.VISIBLE, row(list, i).findViewById(R.id.iv_red_dot).getVisibility());
        }
        assertEquals(controller.get().getString(R.string.bind_request_title, "Grandpa", "Xiaoming"), text(list, 4, R.id.tv_item_title));
        assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.iv_red_dot).getVisibility());
    }

    @Test
    public void categoryListsItsMessagesAndClearsTheirUnreadState() {
        // Position 2 is the function category, as the extra asserted below shows.
        row(list, 2).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MsgInfo.MSG_CATEGORY_FUNCTION, intent.getIntExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", -1));
        // Captured before the category screen opens, so the later check can show that only
        // function messages lost their unread state.
        int otherUnread = store.countAllUnreadMsgNotifications() - store.countUnreadMsgNotificationsByCategory(MsgInfo.MSG_CATEGORY_FUNCTION);
        String latest = store.getLatestMsgNotification(MsgInfo.MSG_CATEGORY_FUNCTION).getTitle();

        MsgNotificationCategoryActivity category = Robolectric.buildActivity(MsgNotificationCategoryActivity.class, intent).setup().get();
        RecyclerView rows = (RecyclerView) category.findViewById(R.id.rv_msg_notification_category);
        layout(rows);
        // the seed's function messages: types 51, 52, 53, 55 and 57, shown once more as unread
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals(latest, text(rows, 0, R.id.tv_item_title));
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.iv_red_dot).getVisibility());
        // Opening the category screen alone has already cleared the function unread count in the
        // store.
        assertEquals(0, store.countUnreadMsgNotificationsByCategory(MsgInfo.MSG_CATEGORY_FUNCTION));
        assertEquals(otherUnread, store.countAllUnreadMsgNotifications());

        // Pausing and resuming the overview makes it reload from the store. The layout then
        // rebinds the rows, so the cleared dot shows on row 2 while row 0 keeps its own.
        controller.pause().resume();
        layout(list);
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.iv_red_dot).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_red_dot).getVisibility());
    }

    @Test
    public void acceptingInTheRequestListReachesTheServerAndReloads() {
        row(list, 4).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // The request row opens the same category screen, told apart by the extra 100 instead of a
        // message category.
        assertEquals(100, intent.getIntExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", -1));
        MsgNotificationCategoryActivity category = Robolectric.buildActivity(MsgNotificationCategoryActivity.class, intent).setup().get();
        RecyclerView rows = (RecyclerView) category.findViewById(R.id.rv_msg_notification_category);
        layout(rows);
        // Before any answer, the pending request shows its single operate button and hides the
        // ll_item_operate row.
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.btn_item_operate).getVisibility());
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.ll_item_operate).getVisibility());

        row(rows, 0).findViewById(R.id.btn_item_operate).performClick();
        // The positive button accepts. The reply comes back asynchronously, so the test waits
        // until the repository holds state 1 before checking the row and the server's member list.
        clickPositive();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return repository.getBindRequests().get(0).getBindState() == 1;
            }
        });
        layout(rows);
        assertEquals(category.getString(R.string.bind_state_passed), text(rows, 0, R.id.tv_item_state));
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.btn_item_operate).getVisibility());
        assertEquals(2, server.getWatchState(WATCH_ID).getJSONArray("members").size());
    }

    @Test
    public void refusingInTheRequestListReachesTheServerAndReloadsTheOverview() {
        row(list, 4).performClick();
        MsgNotificationCategoryActivity category = Robolectric.buildActivity(MsgNotificationCategoryActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        RecyclerView rows = (RecyclerView) category.findViewById(R.id.rv_msg_notification_category);
        layout(rows);
        row(rows, 0).findViewById(R.id.btn_item_operate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button refuses. Once the repository holds state 2, the overview's request
        // row loses its dot and the server keeps its single member.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return repository.getBindRequests().get(0).getBindState() == 2;
            }
        });
        layout(list);
        assertEquals(View.INVISIBLE, row(list, 4).findViewById(R.id.iv_red_dot).getVisibility());
        assertEquals(1, server.getWatchState(WATCH_ID).getJSONArray("members").size());
    }

    @Test
    public void marksAllReadThenDeletesAll() {
        controller.get().findViewById(R.id.iv_edit_msg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_mark_all_msg_as_read).performClick();
        clickPositive();
        // These asserts follow clickPositive's idle directly with no polling, so both the store
        // and the repository flag are cleared by the time the dialog's handlers have run.
        assertEquals(0, store.countAllUnreadMsgNotifications());
        assertFalse(repository.hasUnreadBindRequest());
        layout(list);
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.iv_red_dot).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 4).findViewById(R.id.iv_red_dot).getVisibility());

        controller.get().findViewById(R.id.iv_edit_msg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_all_msg).performClick();
        clickPositive();
        // Local messages are gone as soon as the dialog's handlers have run.
        assertNull(store.getLatestMsgNotification(MsgInfo.MSG_CATEGORY_FUNCTION));
        // the request list comes back empty from the server once its records are deleted there
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return repository.getBindRequests().isEmpty();
            }
        });
        // With no rows left, the overview shows its empty hint and hides the edit button.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.tv_empty_hint).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.iv_edit_msg).getVisibility());
    }

    private static View row(RecyclerView rows, int position) {
        // Works only after layout: findViewHolderForAdapterPosition has no holder for a position
        // never laid out, and this line would then throw.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView rows, int position, int id) {
        return ((TextView) row(rows, position).findViewById(id)).getText().toString();
    }

    private static void clickPositive() {
        // Clicks the confirm button of the latest dialog and idles the looper, so the work its
        // handler posts has run before the caller asserts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(RecyclerView rows) {
        // Idling first applies pending adapter updates. The exact 1080 by 1920 measure and layout
        // then bind every row that fits, so position lookups find holders.
        shadowOf(Looper.getMainLooper()).idle();
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
    }

    private static void waitFor(Callable<Boolean> condition) {
        // Polls up to 1000 rounds, idling the main looper and sleeping 5 ms between checks (about
        // 5 s). A throwing condition becomes a RuntimeException and a timeout an AssertionError.
        try {
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                TestBackend.sleep(5);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("condition not met");
    }
}
