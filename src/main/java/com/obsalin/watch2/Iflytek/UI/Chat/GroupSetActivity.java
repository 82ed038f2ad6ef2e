/*
 * Shows one group's members in a four-column grid and lets the member list be changed through a
 * pick panel under it. Two special grid entries open that panel: the add entry fetches candidates
 * from the server, and the delete entry builds its list locally from the current members.
 * Confirming sends the picks through the group manager, and a success reloads all groups. The
 * groupUpdates subscription then calls showMembers, which rebuilds the grid and closes the panel,
 * so the screen changes only when the manager's data does. The subscription is registered under
 * this.toString() and removed in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The members of the group in INTENT_KEY_GROUP_ID. Its creator gets the add and delete entries,
 * which open a list to pick from; the pick is sent to the server and the group read again.
 */
public class GroupSetActivity extends BaseActivity {

    private String groupId;
    /**
     * Null until the group manager holds this group; showMembers reads it again on every update.
     */
    private GroupInfo groupInfo;

    private RecyclerView memberList;
    private RecyclerView selectList;
    private TextView selectTitle;
    private Button confirmButton;

    /**
     * addAdapter and deleteAdapter are never both set: whichever is non-null tells
     * confirmSelection which request to send.
     */
    private GroupMemberAdapter memberAdapter;
    private GroupAddMemberAdapter addAdapter;
    private GroupDeleteMemberAdapter deleteAdapter;

    /**
     * Shared by all three requests: showLoading receives the previous dialog, and each finished
     * request dismisses it.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_set_activity);

        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");

        memberList = (RecyclerView) findViewById(R.id.rv_group_member);
        memberList.setLayoutManager(new GridLayoutManager(this, 4));
        selectList = (RecyclerView) findViewById(R.id.rv_group_select);
        selectList.setLayoutManager(new LinearLayoutManager(this));
        selectTitle = (TextView) findViewById(R.id.tv_group_select_title);
        confirmButton = (Button) findViewById(R.id.btn_group_select_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        // Every emission rebuilds the grid from the manager; the emitted Integer is not used.
        Subscription groupSubscription = AppManager.getInstance().getGroupManager().groupUpdates.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                showMembers();
            }
        });
        // Keyed by this activity's toString, so onDestroy removes exactly the subscriptions this
        // instance added.
        SubscriptionManager.add(this.toString(), groupSubscription);

        // The grid is drawn from the manager's current data first; the server is asked only when
        // the group is unknown, and its result arrives through groupUpdates.
        showMembers();
        if (groupInfo == null) {
            fetchGroups();
        }
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.removeAll(this.toString());

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the pick panel is open, back closes it; a second back leaves the screen.
        if (selectList.getVisibility() == View.VISIBLE) {
            hideSelection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the group as the manager holds it now, and closes any open pick list.
     */
    private void showMembers() {
        // Closing the panel first means the refresh after a successful confirm also drops the
        // adapter whose picks were just sent.
        hideSelection();
        groupInfo = AppManager.getInstance().getGroupManager().getGroupInfo(groupId);
        if (groupInfo == null) {
            // For an unknown group only the generic title is set, and the grid keeps whatever it
            // showed before.
            setToolbarTitle(R.string.wechat);
            return;
        }
        // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to the
        // watch name.
        setToolbarTitle(TextUtils.isEmpty(groupInfo.getName()) ? groupInfo.getWatchName() : groupInfo.getName());

        memberAdapter = new GroupMemberAdapter(this, groupInfo.getGroupMemberInfoList(), groupInfo);
        // Set before the adapter is attached: the holders take the listener when they are made.
        memberAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Negative positions are ignored before getMember can be called with them.
                if (position < 0) {
                    return;
                }
                GroupMemberInfo member = memberAdapter.getMember(position);
                // Types -1 and -2 mark the add and delete entries; a tap on a real member does
                // nothing.
                if (member.getType() == -1) {
                    fetchCandidates();
                } else if (member.getType() == -2) {
                    showDeleteList();
                }
            }
        });
        memberAdapter.setMembers(groupInfo.getGroupMemberInfoList());
        memberList.setAdapter(memberAdapter);
    }

    private void hideSelection() {
        addAdapter = null;
        deleteAdapter = null;
        selectTitle.setVisibility(View.GONE);
        selectList.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
    }

    private void showSelection(int titleId, RecyclerView.Adapter adapter) {
        selectTitle.setText(titleId);
        selectList.setAdapter(adapter);
        selectTitle.setVisibility(View.VISIBLE);
        selectList.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * Everyone but the creator, and in a watch's family group (type -1) not its watch either: the
     * server keeps those.
     */
    private void showDeleteList() {
        List<GroupMemberInfo> deletable = new ArrayList<>();
        for (GroupMemberInfo member : groupInfo.getGroupMemberInfoList()) {
            // The creator is the member of type 0 whose id equals the group's creator.
            boolean isCreator = member.getType() == 0 && member.getId().equals(groupInfo.getCreator());
            // Example: in a type -1 group whose watch id is W, the type 1 member with id W is left
            // out; in other group types that member can be picked.
            boolean isFamilyWatch = groupInfo.getType() == -1 && member.getType() == 1
                    && member.getId().equals(groupInfo.getWatchId());
            if (!isCreator && !isFamilyWatch) {
                deletable.add(member);
            }
        }
        // The add adapter is cleared so that confirmSelection sends a delete.
        addAdapter = null;
        deleteAdapter = new GroupDeleteMemberAdapter(this, deletable, null);
        showSelection(R.string.group_delete_member_title, deleteAdapter);
    }

    private void fetchCandidates() {
        final ApiRequest apiRequest = new ApiRequest();
        apiRequest.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback handles two states: Getting shows the loading dialog, and a
                // finished request dismisses it and reads the result.
                if (apiRequest.state == OurRequest.ResRequestState.Getting) {
                    progressDialog = LoadingDialogs.showLoading(GroupSetActivity.this, progressDialog);
                } else if (apiRequest.isFinished()) {
                    LoadingDialogs.dismissLoading(progressDialog);
                    // 10000 is the success code every request on this screen checks.
                    if (apiRequest.resultCode == 10000) {
                        @SuppressWarnings("unchecked")
                        List<GroupMemberInfo> candidates = (List<GroupMemberInfo>) apiRequest.extras.get("members");
                        // The delete adapter is cleared so that confirmSelection sends an add.
                        deleteAdapter = null;
                        addAdapter = new GroupAddMemberAdapter(GroupSetActivity.this, candidates, null);
                        showSelection(R.string.group_add_member_title, addAdapter);
                    } else {
                        ToastUtils.showToast(GroupSetActivity.this, R.string.group_get_candidates_fail, apiRequest.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGroupManager().requestCandidates(apiRequest, groupId);
    }

    /**
     * Sends the picked members; nothing picked sends nothing.
     */
    private void confirmSelection() {
        // Fixed at click time and captured by the callback, so the failure toast matches the
        // request that was actually sent.
        final boolean adding = addAdapter != null;
        List<GroupMemberInfo> picked = adding ? addAdapter.getSelectedMembers() : deleteAdapter.getSelectedMembers();
        // An empty pick returns before any request exists, so neither a dialog nor a server call
        // happens.
        if (picked.isEmpty()) {
            return;
        }
        final ApiRequest apiRequest = new ApiRequest();
        apiRequest.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (apiRequest.state == OurRequest.ResRequestState.Getting) {
                    progressDialog = LoadingDialogs.showLoading(GroupSetActivity.this, progressDialog);
                } else if (apiRequest.isFinished()) {
                    LoadingDialogs.dismissLoading(progressDialog);
                    if (apiRequest.resultCode == 10000) {
                        // Success changes nothing locally; the group reload triggers groupUpdates,
                        // which redraws the grid and only then closes the panel.
                        fetchGroups();
                    } else {
                        ToastUtils.showToast(GroupSetActivity.this,
                                adding ? R.string.group_add_member_fail : R.string.group_delete_member_fail,
                                apiRequest.resultCode);
                    }
                }
            }
        });
        if (adding) {
            AppManager.getInstance().getGroupManager().addMembers(apiRequest, groupId, picked);
        } else {
            AppManager.getInstance().getGroupManager().deleteMembers(apiRequest, groupId, picked);
        }
    }

    /**
     * The groups are read again; groupUpdates then shows this one.
     */
    private void fetchGroups() {
        final ApiRequest apiRequest = new ApiRequest();
        apiRequest.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (apiRequest.state == OurRequest.ResRequestState.Getting) {
                    progressDialog = LoadingDialogs.showLoading(GroupSetActivity.this, progressDialog);
                } else if (apiRequest.isFinished()) {
                    LoadingDialogs.dismissLoading(progressDialog);
                    // Success needs no handling here, because the new data reaches the screen
                    // through the groupUpdates subscription.
                    if (apiRequest.resultCode != 10000) {
                        ToastUtils.showToast(GroupSetActivity.this, R.string.group_get_fail, apiRequest.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGroupManager().refreshGroups(apiRequest);
    }
}
