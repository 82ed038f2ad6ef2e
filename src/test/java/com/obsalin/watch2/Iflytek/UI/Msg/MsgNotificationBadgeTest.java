/*
 * Follows the unread badge of the main screen's settings through the whole app flow. AppStart
 * starts one stub server for the class, and the test logs in through LoginActivity and builds
 * MainActivity from the intent it started. The overview is opened from the settings' messages row.
 * Main is paused while the overview marks all read and then deletes all, then resumed so its
 * resume reloads the counts. Each phase checks the badge text and visibility and the row's red
 * dot, and loadMsgs and notificationRow let the test await a load and read a freshly bound row.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.AppStart;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Login.LoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MsgNotificationBadgeTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        TestBackend.stop(server);
    }

    @Test
    public void theSettingsDotAndBadgeFollowTheUnreadMessages() {
        final LoginActivity login = AppStart.launch();
        AppStart.typeLogin(login, TestBackend.PHONE, TestBackend.PASSWORD);
        // Login replies off the main thread, so this waits until LoginActivity has started its
        // next activity.
        AppStart.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // the start fetches the seed's 11 unread messages and its pending request
        final TextView badge = (TextView) main.get().findViewById(R.id.tv_setting_badge);
        AppStart.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return badge.getVisibility() == View.VISIBLE && "11".equals(badge.getText().toString());
            }
        });

        // the messages row of the settings opens the overview
        notificationRow(main.get()).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused while the overview is in front, so its later resume triggers a reload of
        // the counts.
        main.pause();
        final MsgNotificationActivity overview = Robolectric.buildActivity(MsgNotificationActivity.class, intent).setup().get();
        AppStart.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ((RecyclerView) overview.findViewById(R.id.rv_message_notification)).getAdapter().getItemCount() == 5;
            }
        });
        // Merely opening the overview marks nothing read: after main resumes, the badge still
        // shows 11 and the row keeps its dot.
        main.resume();
        AppStart.idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("11", badge.getText().toString());
        assertEquals(View.VISIBLE, notificationRow(main.get()).findViewById(R.id.iv_red_dot).getVisibility());

        // all read, the pending request included
        main.pause();
        overview.findViewById(R.id.iv_edit_msg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_mark_all_msg_as_read).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        main.resume();
        AppStart.idle();
        // After marking all read, the badge is GONE rather than just empty, while the row's dot
        // goes INVISIBLE.
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(View.INVISIBLE, notificationRow(main.get()).findViewById(R.id.iv_red_dot).getVisibility());

        // all deleted: the next load brings none back
        main.pause();
        overview.findViewById(R.id.iv_edit_msg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_all_msg).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the requests ends with a server reply, so main is resumed only once the
        // repository's list is empty.
        AppStart.idleUntil(() -> AppManager.getInstance().getBindRequestModel().getBindRequests().isEmpty());
        main.resume();
        // an equal request shares the reply of MainActivity's pending load
        TestBackend.await(loadMsgs(main.get()));
        assertEquals(View.GONE, badge.getVisibility());
        // A second overview built from the same intent runs its own load, which must now return no
        // rows and show the empty hint.
        MsgNotificationActivity next = Robolectric.buildActivity(MsgNotificationActivity.class, intent).setup().get();
        TestBackend.await(loadMsgs(next));
        assertEquals(0, ((RecyclerView) next.findViewById(R.id.rv_message_notification)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, next.findViewById(R.id.tv_empty_hint).getVisibility());
    }

    /**
     * Starts a message load through the repository with a fresh ApiRequest and returns it, so the
     * caller can block on it with TestBackend.await.
     */
    private static ApiRequest loadMsgs(Context context) {
        ApiRequest request = new ApiRequest();
        AppManager.getInstance().getBindRequestModel().loadMsgs(context, request);
        return request;
    }

    /**
     * The messages row of the settings list, bound as the list binds it.
     */
    private static View notificationRow(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_setting);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Each row is created and bound directly through the adapter rather than laid out, so
        // every call reads the binding as it stands at that moment. Rows without tv_item_title are
        // skipped, and no match fails the test.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = (TextView) holder.itemView.findViewById(R.id.tv_item_title);
            if (title != null && title.getText().toString().equals(main.getString(R.string.message_notification))) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no messages row");
    }
}
