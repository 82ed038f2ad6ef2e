/*
 * Shows the step, distance and calorie figures held by the stat model and repaints them whenever
 * the model's sport subject emits. onCreateView first paints what the model already holds, then
 * subscribes under the fragment's toString key, then requests a report. The report's data reaches
 * the screen only through the subject; the request callback just toasts a failure. onDestroyView
 * drops every subscription under that key, so emissions stop reaching views that no longer exist.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Stat.SportInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseFragment;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The sport tab of StatActivity: the current watch's steps, distance and calories from the
 * report. The report is asked for when the view is made and again each time the tab turns active.
 */
public class SportsStatFragment extends BaseFragment {
    private TextView walkNumText;
    private TextView distanceText;
    private TextView caloriesText;

    /**
     * Passing false does nothing. A call before the view exists is also ignored, which loses
     * nothing because onCreateView loads the report itself.
     */
    public void setActive(boolean active) {
        if (active && getView() != null) {
            loadReport();
        }
    }

    private void loadReport() {
        // A fresh request for each load, so the callback reads the result code of this request
        // alone.
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The numbers arrive through the sport subject; only a failure is shown here.
                if (request.isFinished() && request.resultCode != 10000 && getActivity() != null) {
                    // Reached only while the fragment is still attached, because the reply can
                    // arrive after it has left its activity. The result code is passed on to the
                    // toast.
                    ToastUtils.showToast(getActivity(), R.string.get_current_state_fail, request.resultCode);
                }
            }
        });
        AppManager.getInstance().getStatModel().fetchReport(request);
    }

    private void showSportInfo() {
        // getSportInfo is null until a report of the current watch is there; the tab then shows 0.
        SportInfo sportInfo = AppManager.getInstance().getStatModel().getSportInfo();
        if (sportInfo == null) {
            // A blank SportInfo keeps the three getters below from dereferencing null.
            sportInfo = new SportInfo();
        }
        walkNumText.setText(getString(R.string.stat_walk_num_value, sportInfo.getWalkNum()));
        distanceText.setText(getString(R.string.stat_distance_value, sportInfo.getDistance()));
        caloriesText.setText(getString(R.string.stat_calories_value, sportInfo.getCalories()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stat_sports_fragment, container, false);
        walkNumText = (TextView) view.findViewById(R.id.tv_walk_num);
        distanceText = (TextView) view.findViewById(R.id.tv_distance);
        caloriesText = (TextView) view.findViewById(R.id.tv_calories);
        showSportInfo();

        // Each emission repaints from the model; the emitted integer itself is ignored.
        Subscription subscription = AppManager.getInstance().getStatModel().getSportSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                showSportInfo();
            }
        });
        // Keyed by this fragment's toString(), so onDestroyView removes exactly this fragment's
        // subscriptions.
        SubscriptionManager.add(toString(), subscription);

        // Sent after subscribing, so even a reply that arrives at once still repaints through the
        // subject.
        loadReport();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, a later emission would write to text views belonging to a destroyed view.
        SubscriptionManager.removeAll(toString());
    }
}
