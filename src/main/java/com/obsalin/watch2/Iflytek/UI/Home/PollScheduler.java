package com.obsalin.watch2.Iflytek.UI.Home;

import android.os.Handler;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityHolder;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

/**
 * Process-wide singleton. Its Handler binds to the Looper of whichever thread first loads this
 * class, so that thread must have a Looper.
 */
public class PollScheduler {
    private static PollScheduler instance = new PollScheduler();
    private PollTask pollTask = new PollTask();
    private Handler handler = new Handler();
    /**
     * The request of the latest poll. cancel() clears it, so a request that ends after cancel() or
     * after a newer poll has started posts no next poll.
     */
    private ApiRequest pollRequest;

    public static PollScheduler getInstance() {
        return instance;
    }

    public void schedule() {
        // Cancelling first keeps at most one poll pending, however often this is called.
        cancel();

        handler.post(pollTask);
    }

    public void cancel() {
        handler.removeCallbacks(pollTask);
        pollRequest = null;
    }

    private class PollTask implements Runnable {
        @Override
        public void run() {
            final ApiRequest request = new ApiRequest();
            pollRequest = request;
            request.callbacks.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    // The next poll is posted only after the request ends. Error 10002 stops
                    // polling until schedule() is called again, and any other result of the latest
                    // poll not cancelled polls again.
                    if (request.state != OurRequest.ResRequestState.Getting && request.isFinished()) {
                        if (request.resultCode == 10002) {
                            if (ActivityHolder.getCurrentActivity() != null) {
                                ToastUtils.showToast(ActivityHolder.getCurrentActivity(), R.string.hint, request.resultCode);
                            }
                        } else if (request == pollRequest) {
                            // poll again after 60 seconds
                            handler.postDelayed(pollTask, 60 * 1000);
                        }
                    }
                }
            });
            AppManager.getInstance().getWatchManager().fetchWatchList(request);
        }
    }
}
