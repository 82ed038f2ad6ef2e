/*
 * Shows a summary screen of notifications. It lists the latest message in each of four categories
 * plus the latest bind request; tapping a row opens the category screen. Bind-request rows can be
 * agreed or refused, which sends a response and then refetches the requests. An edit dialog offers
 * mark-all-read and delete-all, each behind a confirmation alert. refreshList rebuilds the list
 * from AppManager's watch data store and bind-request model on resume, after batch actions, and
 * whenever msgListChanged or bindListChanged emits. These subscriptions are keyed by toString()
 * and dropped in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemActionListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class MsgNotificationActivity extends BaseActivity {

    /**
     * Holds both MsgInfo and BindRequestInfo rows, told apart by instanceof or a cast. loadMsgList
     * replaces this list each time, so the adapter must be given the new one.
     */
    private List<Object> msgList;
    private MsgNotificationAdapter msgAdapter;
    private RecyclerView recyclerView;
    private LoadingDialog loadingDialog;
    private ImageView editButton;
    private TextView emptyHint;

    /**
     * Given to MsgEditDialog. Neither action changes anything until the user confirms in an alert.
     */
    private MsgEditDialog.MsgBatchProcessListener batchProcessListener = new MsgEditDialog.MsgBatchProcessListener() {
        @Override
        public void onMarkAllMsgAsRead() {
            Log.d("msgBatchProcessListener", "onMarkAllMsgAsRead");

            // read all msg
            new AlertDialogBuilder(MsgNotificationActivity.this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.confirm_mark_all_msg_as_read)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppManager.getInstance().getWatchDataStore().markAllMsgNotificationsRead();

                            // Bind requests are not stored with the notifications. Instead, the
                            // time of the list's last element, parsed with
                            // BindRequestInfo.TIME_SDF, is saved in milliseconds under this
                            // preference key.
                            List<BindRequestInfo> bindRequestInfos = AppManager.getInstance().getBindRequestModel().getBindRequests();
                            if (bindRequestInfos != null && bindRequestInfos.size() > 0) {
                                PreferenceStore.put("APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME", TimeFormatter.parseToMillis(bindRequestInfos.get(bindRequestInfos.size() - 1).getTime(), BindRequestInfo.TIME_SDF));
                            }
                            // The list is rebuilt so that each row's read state is worked out
                            // again from the unread counts.
                            refreshList();
                        }
                    })
                    .show();
        }

        @Override
        public void onDeleteAllMsg() {
            Log.d("msgBatchProcessListener", "onDeleteAllMsg");

            new AlertDialogBuilder(MsgNotificationActivity.this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.confirm_delete_all_msg)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Local notifications are cleared at once, and the bind-request delete
                            // is sent to the server. refreshList runs before that request
                            // finishes, so the bind-request row shows whatever the model holds at
                            // this moment.
                            AppManager.getInstance().getWatchDataStore().clearMsgNotifications();
                            deleteBindRequests();
                            refreshList();
                        }
                    })
                    .show();
        }
    };

    /**
     * loadMsgList replaces msgList, so setItems must come after it. The adapter is null when the
     * RecyclerView was not found.
     */
    private void refreshList() {
        loadMsgList();
        if (msgAdapter != null) {
            msgAdapter.setItems(msgList);
            msgAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callers pass 1 to agree and 2 to refuse. A resultCode of 10000 leads to a refetch of bind
     * requests, and any other code is shown in a toast.
     */
    private void updateMsgState(String id, int state) {
        ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback runs on each request state change. Getting shows the shared loading
                // dialog, and finishing dismisses it.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(MsgNotificationActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        fetchBindRequests();
                    } else {
                        ToastUtils.showToast(MsgNotificationActivity.this, R.string.hint, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestModel().respondToBindRequest(request, id, state);
    }

    /**
     * Row order is hardware, SOS, function, short message, then bind request, and empty categories
     * are skipped. Each category shows only its latest message, but that row's state is set from
     * the category's unread count. For example, if the latest SOS message is read but two older
     * ones are not, the count is 2 and the row shows unread.
     */
    private void loadMsgList() {
        msgList = new ArrayList<>();
        List<BindRequestInfo> bindRequestInfos = AppManager.getInstance().getBindRequestModel().getBindRequests();
        MsgInfo msgInfo;

        msgInfo = AppManager.getInstance().getWatchDataStore().getLatestMsgNotification(MsgInfo.MSG_CATEGORY_HARDWARE);
        if (msgInfo != null) {
            boolean isRead = AppManager.getInstance().getWatchDataStore().countUnreadMsgNotificationsByCategory(MsgInfo.MSG_CATEGORY_HARDWARE) <= 0;
            msgInfo.setState(isRead ? MsgInfo.MSG_STATE_READ : MsgInfo.MSG_STATE_UNREAD);
            msgList.add(msgInfo);
        }

        msgInfo = AppManager.getInstance().getWatchDataStore().getLatestMsgNotification(MsgInfo.MSG_CATEGORY_SOS);
        if (msgInfo != null) {
            boolean isRead = AppManager.getInstance().getWatchDataStore().countUnreadMsgNotificationsByCategory(MsgInfo.MSG_CATEGORY_SOS) <= 0;
            msgInfo.setState(isRead ? MsgInfo.MSG_STATE_READ : MsgInfo.MSG_STATE_UNREAD);
            msgList.add(msgInfo);
        }

        msgInfo = AppManager.getInstance().getWatchDataStore().getLatestMsgNotification(MsgInfo.MSG_CATEGORY_FUNCTION);
        if (msgInfo != null) {
            boolean isRead = AppManager.getInstance().getWatchDataStore().countUnreadMsgNotificationsByCategory(MsgInfo.MSG_CATEGORY_FUNCTION) <= 0;
            msgInfo.setState(isRead ? MsgInfo.MSG_STATE_READ : MsgInfo.MSG_STATE_UNREAD);
            msgList.add(msgInfo);
        }

        msgInfo = AppManager.getInstance().getWatchDataStore().getLatestMsgNotification(MsgInfo.MSG_CATEGORY_SHORT_MESSAGE);
        if (msgInfo != null) {
            boolean isRead = AppManager.getInstance().getWatchDataStore().countUnreadMsgNotificationsByCategory(MsgInfo.MSG_CATEGORY_SHORT_MESSAGE) <= 0;
            msgInfo.setState(isRead ? MsgInfo.MSG_STATE_READ : MsgInfo.MSG_STATE_UNREAD);
            msgList.add(msgInfo);
        }

        // Only the last bind request in the model's list gets a row.
        if (bindRequestInfos != null && bindRequestInfos.size() > 0) {
            msgList.add(bindRequestInfos.get(bindRequestInfos.size() - 1));
        }

        // editButton and emptyHint must already be found. onCreate looks them up before its first
        // call here, and calling this earlier would throw NullPointerException.
        if (msgList.size() == 0) {
            editButton.setVisibility(View.GONE);
            emptyHint.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
        }
    }

    /**
     * This callback only handles the loading dialog and error toast. It does not rebuild the list.
     */
    private void fetchMsgNotifications() {
        ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(MsgNotificationActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ToastUtils.showToast(MsgNotificationActivity.this, R.string.hint, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestModel().loadMsgs(this, request);
    }

    private void fetchBindRequests() {
        ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(MsgNotificationActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ToastUtils.showToast(MsgNotificationActivity.this, R.string.hint, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestModel().loadBindRequests(request);
    }

    /**
     * With no cached requests nothing is sent. Otherwise the ids are joined with commas, so ids 7,
     * 9 and 12 give "7,9,12".
     */
    private void deleteBindRequests() {
        List<BindRequestInfo> bindRequestInfos = AppManager.getInstance().getBindRequestModel().getBindRequests();
        if (bindRequestInfos == null || bindRequestInfos.size() == 0) {
            return;
        }

        String idList = "";
        for (BindRequestInfo bindRequestInfo : AppManager.getInstance().getBindRequestModel().getBindRequests()) {
            idList = idList + bindRequestInfo.getId() + ",";
        }
        // The loop leaves a trailing comma, and it is removed here.
        if (idList.endsWith(",")) {
            idList = idList.substring(0, idList.length() - 1);
        }

        ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(MsgNotificationActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // After a successful delete, the bind requests are fetched again.
                    if (request.resultCode == 10000) {
                        // refresh bind request
                        fetchBindRequests();
                    } else {
                        ToastUtils.showToast(MsgNotificationActivity.this, R.string.hint, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestModel().deleteBindRecords(request, idList);
    }

    public void onClickIvEditMsg(View view) {
        new MsgEditDialog(this, batchProcessListener).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.msg_notification_activity);
        setToolbarTitle(R.string.message_notification);

        editButton = (ImageView) findViewById(R.id.iv_edit_msg);
        emptyHint = (TextView) findViewById(R.id.tv_empty_hint);

        // msgList must exist before the adapter is created from it, and the views above must be
        // found before loadMsgList touches them.
        loadMsgList();
        recyclerView = (RecyclerView) findViewById(R.id.rv_message_notification);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
            msgAdapter = new MsgNotificationAdapter(this, msgList, 0);
            msgAdapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(MsgNotificationActivity.this, MsgNotificationCategoryActivity.class);
                    // Bind-request rows have no MsgInfo category, so they send 100 as the
                    // category.
                    if (msgList.get(position) instanceof MsgInfo) {
                        intent.putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", ((MsgInfo) msgList.get(position)).getCategory());
                    } else {
                        intent.putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", 100);
                    }
                    startActivity(intent);
                }
            });
            // The cast assumes the acted-on row holds a BindRequestInfo.
            msgAdapter.setPassListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    // Agree
                    updateMsgState(((BindRequestInfo) msgList.get(position)).getId(), 1);
                }
            });
            msgAdapter.setRefuseListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    // Refuse
                    updateMsgState(((BindRequestInfo) msgList.get(position)).getId(), 2);
                }
            });
            recyclerView.setAdapter(msgAdapter);
        }

        // Both requests run at once and share the loadingDialog field, so whichever finishes first
        // dismisses it.
        fetchMsgNotifications();
        fetchBindRequests();

        // Both model streams trigger the same full rebuild, and the emitted value is ignored.
        Subscription infoUpdateSubscription = AppManager.getInstance().getBindRequestModel().msgListChanged.subscribe(new rx.functions.Action1<Integer>() {
            @Override
            public void call(Integer status) {
                refreshList();
            }
        });
        // The same toString() key is used in onDestroy, which removes both subscriptions together.
        SubscriptionManager.add(toString(), infoUpdateSubscription);

        Subscription mqttInfoUpdateSubscription = AppManager.getInstance().getBindRequestModel().bindListChanged.subscribe(new rx.functions.Action1<Integer>() {
            @Override
            public void call(Integer status) {
                refreshList();
            }
        });

        SubscriptionManager.add(toString(), mqttInfoUpdateSubscription);

    }

    @Override
    protected void onDestroy() {
        // Subscriptions are removed before the activity is torn down, so no refreshList runs on a
        // destroyed screen.
        SubscriptionManager.removeAll(toString());
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the list is built twice on first launch. On
        // return from the category screen, read states are reloaded from the store.
        refreshList();
    }
}
