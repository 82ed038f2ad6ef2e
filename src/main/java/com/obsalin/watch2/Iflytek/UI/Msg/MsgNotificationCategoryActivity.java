/*
 * Shows one message category in a RecyclerView. loadMsgList builds the list either from the bind
 * request model (category 100) or from the local watch data store, and onCreate hands that list to
 * MsgNotificationAdapter. For bind requests, the pass, refuse and operate actions all lead to
 * updateMsgState, which calls fetchBindRequests on success. The refreshed list then arrives
 * through the model's bindListChanged, whose handler reloads the list and rebinds the adapter. The
 * subscription is registered under this activity's toString() and removed in onDestroy, and both
 * request types share one loadingDialog field.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemActionListener;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * The messages of the category in INTENT_KEY_MSG_NOTIFICATION_CATEGORY, read from the local store
 * and marked read as they are shown. The rows keep their unread dot until the screen is opened
 * again. Category 100 lists the bind requests instead, each with pass and refuse.
 */
public class MsgNotificationCategoryActivity extends BaseActivity {

    /**
     * Read once from the intent in onCreate. The value 100 selects the bind request list, and any
     * other value selects a message category in the store.
     */
    private int category;
    /**
     * Holds either MsgInfo or BindRequestInfo objects, depending on the category. The item
     * listeners index into it by adapter position, so it has to be the same list the adapter
     * shows.
     */
    private List<Object> msgList;
    private MsgNotificationAdapter msgAdapter;
    private LoadingDialog loadingDialog;

    private void loadMsgList() {
        // Each call makes a new list, so the caller has to hand it to the adapter again, as the
        // bindListChanged handler does.
        msgList = new ArrayList<>();
        if (category == 100) {
            msgList.addAll(AppManager.getInstance().getBindRequestModel().getBindRequests());
        } else {
            for (MsgInfo msgInfo : AppManager.getInstance().getWatchDataStore().queryMsgNotificationsByCategory(category)) {
                // Only unread messages are written back, with one store update each. Messages
                // already read are just added.
                if (msgInfo.getState() == MsgInfo.MSG_STATE_UNREAD) {
                    AppManager.getInstance().getWatchDataStore().markMsgNotificationRead(msgInfo.getId());
                }
                msgList.add(msgInfo);
            }
        }
    }

    private int getCategoryTitle() {
        switch (category) {
            case MsgInfo.MSG_CATEGORY_SOS:
                return R.string.msg_category_sos;
            case MsgInfo.MSG_CATEGORY_SHORT_MESSAGE:
                return R.string.msg_category_short_message;
            case MsgInfo.MSG_CATEGORY_HARDWARE:
                return R.string.msg_category_hardware;
            case MsgInfo.MSG_CATEGORY_FUNCTION:
                return R.string.msg_category_function;
            // Every category not listed above, including 100, gets the bind request title.
            default:
                return R.string.msg_category_bind_request;
        }
    }

    /**
     * 1 agrees and 2 refuses. On 10000 the bind requests are fetched again, and the list follows
     * bindListChanged.
     */
    private void updateMsgState(String id, int state) {
        ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(MsgNotificationCategoryActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // Success only triggers a reload. This screen's list changes when the
                        // model emits bindListChanged, not here.
                        fetchBindRequests();
                    } else {
                        ToastUtils.showToast(MsgNotificationCategoryActivity.this, R.string.hint, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestModel().respondToBindRequest(request, id, state);
    }

    private void fetchBindRequests() {
        ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(MsgNotificationCategoryActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // Success needs no action here, because the bindListChanged subscriber
                    // rebuilds the list.
                    if (request.resultCode != 10000) {
                        ToastUtils.showToast(MsgNotificationCategoryActivity.this, R.string.hint, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestModel().loadBindRequests(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.msg_notification_category_activity);
        // If the extra is missing, the screen falls back to the SOS category.
        category = getIntent().getIntExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", MsgInfo.MSG_CATEGORY_SOS);
        setToolbarTitle(getCategoryTitle());

        // The list is loaded before the adapter is built from it below.
        loadMsgList();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_msg_notification_category);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        msgAdapter = new MsgNotificationAdapter(this, msgList, 1);
        if (category == 100) {
            msgAdapter.setPassListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    // Pass sends state 1 for the request at the tapped position.
                    updateMsgState(((BindRequestInfo) msgList.get(position)).getId(), 1);
                }
            });
            msgAdapter.setRefuseListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    updateMsgState(((BindRequestInfo) msgList.get(position)).getId(), 2);
                }
            });
            // The operate button of a pending request from someone else asks for the same choice.
            msgAdapter.setOperateListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    final String id = ((BindRequestInfo) msgList.get(position)).getId();
                    // The dialog's negative button refuses (2) and its positive button passes (1).
                    // Both go through updateMsgState with the id captured when the row was tapped.
                    new AlertDialogBuilder(MsgNotificationCategoryActivity.this)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.msg_bind_request_operate_hint)
                            .setNegativeButton(R.string.msg_bind_request_refuse, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateMsgState(id, 2);
                                }
                            })
                            .setPositiveButton(R.string.msg_bind_request_pass, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateMsgState(id, 1);
                                }
                            })
                            .show();
                }
            });

            // The handler ignores the status value and always reloads the whole list. setItems
            // receives the new list object that loadMsgList created.
            Subscription bindSubscription = AppManager.getInstance().getBindRequestModel().bindListChanged.subscribe(new rx.functions.Action1<Integer>() {
                @Override
                public void call(Integer status) {
                    loadMsgList();
                    msgAdapter.setItems(msgList);
                    msgAdapter.notifyDataSetChanged();
                }
            });
            // The key is this instance's toString(), so removeAll in onDestroy drops the
            // subscriptions added under that same key.
            SubscriptionManager.add(toString(), bindSubscription);
        }
        recyclerView.setAdapter(msgAdapter);
    }

    @Override
    protected void onDestroy() {
        // Removing the subscription here stops bindListChanged from reloading the list of a
        // destroyed screen.
        SubscriptionManager.removeAll(toString());
        super.onDestroy();
    }
}
