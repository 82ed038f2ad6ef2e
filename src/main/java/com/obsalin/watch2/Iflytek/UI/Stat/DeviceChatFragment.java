/*
 * A fragment that lists a watch's chat records. It loads the latest batch first, polls for newer
 * records every 10 seconds while resumed, and fetches older ones on pull-to-refresh. Each loader
 * merges its result into chatList, which the adapter shares, and then calls refreshList.
 * refreshList drops records at or below the watch's stored delete mark, removes duplicates and
 * redraws. Each loader tags itself in pendingRequests, so only one request of each kind runs at a
 * time.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Stat.DeviceChatInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseFragment;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DeviceChatFragment extends BaseFragment
        implements StatActivity.DeleteClickListener {

    /**
     * Keys in pendingRequests, one per request kind.
     */
    private static String RECENT_REQUEST_TAG = "REQUEST_GET_RECENT_DEVICE_CHAT_INFO";
    private static String NEW_REQUEST_TAG = "REQUEST_GET_NEW_DEVICE_CHAT_INFO";
    private static String OLD_REQUEST_TAG = "REQUEST_GET_OLD_DEVICE_CHAT_INFO";

    private List<DeviceChatInfo> chatList = new ArrayList<>();
    /**
     * Tags of requests in flight. A loader starts only when Set.add returns true, and it removes
     * its tag once the request finishes.
     */
    private Set<String> pendingRequests = new HashSet<>();

    private RecyclerView recyclerView;
    private DeviceChatAdapter adapter;
    private TextView emptyHint;
    private TextView loadingHint;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Bound to the looper of the thread that constructs the fragment, and both the polling task
     * and its reposts run there.
     */
    private Handler handler = new Handler();

    private PollingTask pollingTask = new PollingTask();

    private class PollingTask implements Runnable{
        @Override
        public void run() {

            // The task reschedules itself first, so polling keeps its 10000 ms rhythm even when
            // the load below is skipped because one is still pending. With no chats it retries the
            // latest batch; otherwise it asks for records after the last one's id and time.
            handler.postDelayed(pollingTask, 10000);
            if (chatList.isEmpty()) {
                loadRecentChats(false);
            } else {
                loadNewerChats(
                        chatList.get(chatList.size()-1).getChatId(),
                        chatList.get(chatList.size()-1).getCreateTime());
            }
        }
    }

    /**
     * Prepends the records older than the given id and time; pull-to-refresh calls this with the
     * first row's values.
     */
    private void loadOlderChats(long id, long millisecond) {
        if (pendingRequests.add(OLD_REQUEST_TAG)) {
            final ApiRequest request = new ApiRequest();
            request.callbacks.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    // onComplete can run before the request ends, so the list, the spinner and the
                    // tag are touched only once isFinished holds.
                    if (request.isFinished()) {
                        refreshLayout.setRefreshing(false);
                        if (request.resultCode == 10000) {
                            ArrayList<DeviceChatInfo> chats =
                                    (ArrayList<DeviceChatInfo>)
                                    request.extras.get("chat_list");

                            int lastCount = chatList.size();
                            chatList.addAll(0, chats);
                            refreshList();

                            // The net growth after refreshList's filtering and de-duplication is
                            // the index the old first row now has. Scrolling there keeps that row
                            // at the top: 20 rows plus 10 fetched gives 10, the old first row's
                            // new index.
                            int addedCount = chatList.size() - lastCount;
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            layoutManager.scrollToPositionWithOffset(addedCount, 0);
                        } else {
                            ToastUtils.showToast(getActivity(), R.string.get_current_state_fail, request.resultCode);
                        }
                        pendingRequests.remove(OLD_REQUEST_TAG);
                    }
                }
            });
            AppManager.getInstance().getStatModel().fetchOlderChats(request, id, millisecond);
        }
    }

    private void loadRecentChats(final boolean isFirstLoad) {
        if (pendingRequests.add(RECENT_REQUEST_TAG)) {
            final ApiRequest request = new ApiRequest();
            request.callbacks.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    // Only the first load shows the loading hint while the request is still
                    // fetching. Polling and empty-list refresh stay silent.
                    if (request.state == OurRequest.ResRequestState.Getting && isFirstLoad) {
                        loadingHint.setVisibility(View.VISIBLE);
                    }
                    if (request.isFinished()) {
                        refreshLayout.setRefreshing(false);
                        loadingHint.setVisibility(View.GONE);
                        if (request.resultCode == 10000) {
                            // Read before the list changes, so the view follows new rows only if
                            // the user was already at the end.
                            final boolean isAtBottom = isAtBottom();
                            ArrayList<DeviceChatInfo> chats =
                                    (ArrayList<DeviceChatInfo>)
                                            request.extras.get("chat_list");
                            // A null batch leaves the current list untouched; a non-null one
                            // replaces it entirely.
                            if (chats != null) {
                                chatList.clear();
                                chatList.addAll(chats);
                                refreshList();
                            }
                            if (isAtBottom) {
                                scrollToBottom();
                            }
                        }
                        else if (isFirstLoad || request.resultCode != 10002) {
                            // Failures always toast on the first load. On later loads, a result
                            // code of 10002 is not reported.
                            ToastUtils.showToast(getActivity(), R.string.get_current_state_fail, request.resultCode);
                        }
                        pendingRequests.remove(RECENT_REQUEST_TAG);
                    }
                }
            });
            AppManager.getInstance().getStatModel().fetchLatestChats(request);
        }
    }

    private void loadNewerChats(long id, long millisecond) {
        if (pendingRequests.add(NEW_REQUEST_TAG)) {
            final ApiRequest request = new ApiRequest();
            request.callbacks.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    if (request.isFinished()) {
                        if (request.resultCode == 10000) {
                            boolean isAtBottom = isAtBottom();
                            ArrayList<DeviceChatInfo> chats =
                                    (ArrayList<DeviceChatInfo>)
                                            request.extras.get("chat_list");
                            // Newer records go at the end. The view scrolls only if something
                            // arrived and the user was at the bottom before the append.
                            chatList.addAll(chats);
                            refreshList();
                            if (isAtBottom && chats.size() > 0) {
                                scrollToBottom();
                            }
                        }
                        // The tag is cleared on every finished outcome so the next poll can send
                        // again. Failures here show no toast.
                        pendingRequests.remove(NEW_REQUEST_TAG);
                    }
                }
            });
            AppManager.getInstance().getStatModel().fetchNewerChats(request, id, millisecond);
        }
    }

    /**
     * Must run after onCreateView has looked up the views. The adapter receives chatList itself,
     * so later in-place changes appear after notifyDataSetChanged.
     */
    private void initViews() {
        if (recyclerView != null) {
            this.adapter = new DeviceChatAdapter(this.getActivity(), chatList);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }

        refreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.color_line_1));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An empty list has no oldest record to page back from, so pulling down reloads
                // the latest batch instead.
                if (chatList.isEmpty()) {
                    loadRecentChats(false);
                } else {
                    loadOlderChats(chatList.get(0).getChatId(), chatList.get(0).getCreateTime());
                }
            }
        });
    }

    private void refreshList() {
        // Every record whose id is at or below the current watch's stored mark is removed. The
        // index steps back after each removal so the element shifted into slot i is checked too.
        long lastDeletedChatId = AppManager.getInstance().getStatModel()
                .getLastChatId(AppManager.getInstance().getWatchManager().getCurrentWatchId());
        if(chatList.size()>0) {
            for(int i=0;i<chatList.size();i++) {
                if(chatList.get(i).getChatId()<=lastDeletedChatId) {
                    chatList.remove(i);
                    i--;
                }
            }
        }
        // The empty hint and the activity's delete button follow whether anything survived the
        // filter. getActivity is null once the fragment is detached, and the button update is
        // skipped then.
        if (chatList.size() > 0) {
            emptyHint.setVisibility(View.GONE);
            if(getActivity()!=null)
                ((StatActivity)getActivity()).setDeleteButtonVisible(true);
        } else {
            emptyHint.setVisibility(View.VISIBLE);
            if(getActivity()!=null)
                ((StatActivity)getActivity()).setDeleteButtonVisible(false);
        }
        removeDuplicates();
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the first occurrence of each record in list order, with equality decided by
     * DeviceChatInfo's equals and hashCode.
     */
    private void removeDuplicates() {
        Set s = new LinkedHashSet();
        s.addAll(chatList);
        chatList.clear();
        chatList.addAll(s);
    }

    /**
     * No request is sent here. The newest shown record's id becomes the watch's delete mark, and
     * refreshList then drops that record and every older one, both now and on later loads. With an
     * empty list nothing is stored.
     */
    private void deleteAllChats(){
        if(chatList.size()>0) {
            DeviceChatInfo deviceChatInfo = chatList.get(chatList.size() - 1);
            AppManager.getInstance().getStatModel().saveLastChatId(
                    AppManager.getInstance().getWatchManager().getCurrentWatchId(), deviceChatInfo.getChatId());
            refreshList();
        }
    }

    private boolean isAtBottom() {
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        // -1 means no row is laid out, as with an empty list. That case counts as the bottom so
        // the first data gets scrolled into view.
        if (lastVisibleItemPosition == -1) {
            return true;
        } else {
            return adapter.getItemCount() - 1 == lastVisibleItemPosition;
        }
    }

    private void scrollToBottom() {
        int count = recyclerView.getAdapter().getItemCount();
        // With no items there is no last position to scroll to.
        if (count != 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(count - 1, -recyclerView.getHeight());
        }
    }
    @Override
    public void onDeleteClick() {
        Log.d("StatDeviceChatFragment", "onClickDelete");
        // Records are cleared only from the confirm button; cancel just dismisses the dialog.
        new AlertDialogBuilder(getActivity())
                .setTitle(R.string.hint)
                .setMessage(R.string.confirm_delete_all_device_chat)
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
                        deleteAllChats();
                    }
                })
                .show();
    }

    public void startPolling() {
        // Removing queued runs first keeps a single polling chain, and post starts the first poll
        // right away.
        stopPolling();

        handler.post(pollingTask);
    }

    public void stopPolling(){
        handler.removeCallbacks(pollingTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stat_device_chat_fragment, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_device_chat);
        recyclerView = (RecyclerView)view.findViewById(R.id.rv_device_chat);
        emptyHint = (TextView)view.findViewById(R.id.tv_empty_hint);
        loadingHint = (TextView)view.findViewById(R.id.tv_loading_hint);
        initViews();
        ((StatActivity)getActivity()).setClickListener(this);
        // The activity listener is registered just before this call. The first load shows the
        // loading hint and toasts on any failure.
        loadRecentChats(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the subscriptions kept under this fragment's toString key.
        SubscriptionManager.removeAll(toString());
    }




    @Override
    public void onPause() {
        super.onPause();
        // Polling runs only between onResume and onPause.
        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();

        startPolling();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getActivity is null before attach, so the delete button update is skipped then. As in
        // refreshList, the button shows only when there is something to delete.
        if (getUserVisibleHint()) {
            if(getActivity()!=null)
                ((StatActivity)getActivity()).setDeleteButtonVisible(!chatList.isEmpty());
        }
    }

}
