/*
 * Shows the watch's electronic fences, lets the user switch each one on or off, and opens
 * ElectronicFenceSetActivity to edit a fence or add one. onCreate() builds the list and subscribes
 * to the fence manager's change stream, so every change re-reads the manager's list into the
 * adapter. It then requests the list from the server. A toggle flips the fence's flag at once and
 * sends an update, and a failed update flips it back. Both requests share one loading dialog
 * field. The subscription is keyed by this instance's toString() and removed in onDestroy().
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemToggleListener;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.List;

import rx.functions.Action1;

public class ElectronicFenceActivity extends BaseActivity {
    /**
     * The same list the adapter shows. Click handlers index it by adapter position, so it must be
     * replaced together with the adapter data.
     */
    private List<ElectronicFenceInfo> fenceList;
    private FenceAdapter fenceAdapter;
    private LoadingDialog loadingDialog;

    /**
     * Re-reads the manager's current list and redraws. It runs at start and on each change event.
     */
    private void refreshFences() {
        fenceList = AppManager.getInstance().getElectronicFenceManager().getElectronicFenceList();
        fenceAdapter.setData(fenceList);
        fenceAdapter.notifyDataSetChanged();
    }

    /**
     * The caller has already flipped the flag, so the request carries the new state.
     */
    private void updateFence(final ElectronicFenceInfo fenceInfo) {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Each state change calls back here. Getting shows or reuses the loading dialog,
                // and on finish any code other than 10000 undoes the toggle and is shown as a toast.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ElectronicFenceActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        fenceInfo.setEnable(fenceInfo.getEnable() == ElectronicFenceInfo.ENABLE ? ElectronicFenceInfo.NOT_ENABLE : ElectronicFenceInfo.ENABLE);
                        // Redraws the reverted switch.
                        fenceAdapter.notifyDataSetChanged();
                        ToastUtils.showToast(ElectronicFenceActivity.this, R.string.hint, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getElectronicFenceManager().requestUpdateElectronicFence(request, fenceInfo);
    }

    /**
     * The callback only drives the dialog and error toasts; the rows themselves are read by
     * refreshFences().
     */
    private void loadFences() {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ElectronicFenceActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ToastUtils.showToast(ElectronicFenceActivity.this, R.string.hint, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getElectronicFenceManager().requestElectronicFenceList(request);
    }

    /**
     * Passes ELECTRONICFENCE_ID_NEW instead of an existing fence's id.
     */
    public void onClickAddElectronicFence(View v) {
        Intent intent = new Intent(this, ElectronicFenceSetActivity.class);
        intent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", ElectronicFenceInfo.ELECTRONICFENCE_ID_NEW);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electronic_fence_activity);
        setToolbarTitle(R.string.electronic_fence);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_electronic_fence);
        if (recyclerView != null) {
            //        使用自定义的分隔线
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(
                    new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

            // fenceList is still null here; refreshFences() supplies the data at the end of
            // onCreate().
            fenceAdapter = new FenceAdapter(this, fenceList, R.layout.electronic_fence_item);
            fenceAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    Intent intent = new Intent(ElectronicFenceActivity.this, ElectronicFenceSetActivity.class);
                    // Reads fenceList, not the adapter, which refreshFences() keeps identical.
                    intent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", fenceList.get(position).getId());
                    startActivity(intent);
                }
            });

            fenceAdapter.setOnItemToggleListener(new OnItemToggleListener() {
                @Override
                public void onItemToggle(View toggledView, int pos) {
                    // Flipping before the request makes the switch show the new state at once, and
                    // updateFence() restores it on a failed result.
                    ElectronicFenceInfo fenceInfo = fenceAdapter.getItem(pos);
                    if (fenceInfo.getEnable() == ElectronicFenceInfo.ENABLE) {
                        fenceInfo.setEnable(ElectronicFenceInfo.NOT_ENABLE);
                    } else {
                        fenceInfo.setEnable(ElectronicFenceInfo.ENABLE);
                    }
                    updateFence(fenceInfo);
                }
            });
            recyclerView.setAdapter(fenceAdapter);
        }

        // Keyed by this instance's toString(), so onDestroy() removes only this activity's
        // subscriptions.
        SubscriptionManager.add(toString(), AppManager.getInstance().getElectronicFenceManager().electronicFenceChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshFences();
            }
        }));
        // The server request starts first. refreshFences() then shows whatever list the manager
        // already holds while the request runs.
        loadFences();
        refreshFences();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing first keeps change events from refreshing a destroyed activity.
        SubscriptionManager.removeAll(toString());
        super.onDestroy();
    }
}
