/*
 * Drives one offline-map row for one AMap OfflineMapCity. bindCity stores the city, fills in its
 * name and size, and then posts the city's state and percentage to a Handler, whose callback
 * chooses the row's text, button and progress. A click on the download button reads the city's
 * live state and either restarts the manager, shows completion, or starts a download by city name
 * and shows waiting or failure. mapCity is shared by the click path and the message path, and both
 * do nothing useful until bindCity has run.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

public class OfflineMapItemController {
    private boolean downloadStarted = false;
    private Context context;
    private OfflineMapManager offlineMapManager;
    private OfflineMapCity mapCity;
    /**
     * The row's widgets. The button listener is attached once in the constructor, and every later
     * update changes only these views.
     */
    private OfflineMapCityAdapter.ViewHolder views;

    public OfflineMapItemController(Context context, OfflineMapManager offlineMapManager, OfflineMapCityAdapter.ViewHolder views) {
        this.context = context;
        this.offlineMapManager = offlineMapManager;
        this.views = views;
        // The listener reads mapCity when the click happens, so rebinding another city to this row
        // needs no new listener.
        bindClickListener();
    }

    private void bindClickListener() {
        views.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handle click only if mapCity is bound
                if (mapCity != null) {
                    int state = mapCity.getState();
                    int code = mapCity.getcompleteCode();
                    Log.d("amap: button", state + "  " + code);
                    switch (state) {
                        // For state 0 the manager is paused and restarted. refreshCompleteCode
                        // changes the text only for state 3, so in this branch it only sets the
                        // progress bar.
                        case 0:
                            restartDownload();
                            refreshCompleteCode(code);
                            break;
                        case 1:
                            break;
                        case 4:
                            showDownloadComplete();
                            break;
                        // Any other state, such as 3 after a pause or 6, starts a download.
                        // Success shows the waiting look and an AMapException shows the failure
                        // look.
                        default:
                            // start download
                            boolean started = startDownload();
                            if (started == true) {
                                showWaiting(code);
                            } else {
                                showDownloadFailed();
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Turns a posted state into a row look. The Handler is built with this callback in the
     * constructing thread's Looper, so the view updates run on that thread.
     */
    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d("amap: msg", msg.what + "  " + msg.obj);
            // postState always boxes an int into obj. Any other obj type would throw
            // ClassCastException here, and a null obj would throw NullPointerException.
            int completeCode = (int) msg.obj;
            // msg.what holds the city's download state
            switch (msg.what) {
                case -1:
                    showDownloadFailed();
                    break;
                case 0:
                    showDownloading(completeCode);
                    break;
                case 1:
                    showUnzipping(completeCode);
                    break;
                case 2:
                    showWaiting(completeCode);
                    break;
                case 3:
                    refreshCompleteCode(completeCode);
                    break;
                case 4:
                    showDownloadComplete();
                    break;
                case 6:
                    showDownloadReady();
                    break;
                case 7:
                    showUpdateAvailable();
                    break;
                // 101, 102 and 103 give the same failed look as -1.
                case 101:
                case 102:
                case 103:
                    showDownloadFailed();
                    break;
                // Unlisted values, such as 5, leave the row as it is.
                default:
                    break;
            }
            // Returning true stops the Handler from also calling its own handleMessage.
            return true;
        }
    };

    /**
     * Field initializers run in textual order, so messageCallback must stay above this line.
     * Otherwise the Handler would get a null callback.
     */
    private Handler handler = new Handler(messageCallback);

    private void showWaiting(int code) {
        views.downloadButton.setVisibility(View.GONE);
        views.statusText.setVisibility(View.VISIBLE);
        // The percentage is ignored here. Waiting shows only a status text and hides the button.
        views.statusText.setText("等待中");
    }

    /**
     * The state and code are written back into the city before sending, because the callback reads
     * mapCity again (getState in refreshCompleteCode, getcompleteCode in showDownloading). The
     * message is queued, not handled inline.
     */
    private void postState(int state, int code, boolean start) {
        if (mapCity != null) {
            mapCity.setState(state);
            mapCity.setCompleteCode(code);
        }

        Message msg = new Message();
        msg.what = state;
        msg.obj = code;
        handler.sendMessage(msg);
    }

    private void showDownloadReady() {
        views.downloadButton.setVisibility(View.VISIBLE);
        views.statusText.setVisibility(View.GONE);
        views.progressBar.setProgress(0);
        views.downloadButton.setText("下载");
        views.statusText.setText("");
    }

    /**
     * State 3 (paused): shows how far it got and offers to go on; a click then takes the default
     * branch, which downloads again from there. Otherwise only the progress is updated.
     */
    private void refreshCompleteCode(int code) {
        // The bar is updated for every state. Text and button change only for state 3.
        views.progressBar.setProgress(code);
        if (mapCity != null && mapCity.getState() == 3) {
            views.statusText.setVisibility(View.VISIBLE);
            views.statusText.setText("已暂停" + code + "%");
            views.downloadButton.setVisibility(View.VISIBLE);
            views.downloadButton.setText("继续下载");
        }
    }

    private void showUpdateAvailable() {
        views.downloadButton.setVisibility(View.GONE);
        views.statusText.setVisibility(View.VISIBLE);
        views.statusText.setText("有更新");
    }

    private void showUnzipping(int completeCode) {
        Log.d("amap unzip", "unzip");
        if (mapCity != null) {
            views.downloadButton.setVisibility(View.GONE);
            views.statusText.setVisibility(View.VISIBLE);
            views.statusText.setText("解压中");
            views.progressBar.setProgress(100);
        }
    }

    private void showDownloadFailed() {
        views.downloadButton.setVisibility(View.VISIBLE);
        views.statusText.setVisibility(View.VISIBLE);
        views.statusText.setText("下载失败");
        views.downloadButton.setText("重新下载");
        views.progressBar.setProgress(0);
    }

    private void showDownloading(int completeCode) {
        if (mapCity != null) {
            views.downloadButton.setVisibility(View.GONE);
            views.statusText.setVisibility(View.VISIBLE);
            views.statusText.setText("下载中" + completeCode + "%");
            // The text uses the message's code and the bar uses the city's code. postState keeps
            // the two equal.
            views.progressBar.setProgress(mapCity.getcompleteCode());
        }
    }

    private void showDownloadComplete() {
        views.downloadButton.setVisibility(View.GONE);
        views.statusText.setVisibility(View.VISIBLE);
        views.statusText.setText("下载完成");
        views.progressBar.setProgress(0);
        // Passing null drops every pending message of this handler. Progress messages queued
        // before completion therefore cannot overwrite the finished look.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * synchronized locks this controller only, so calls from different rows can still reach the
     * shared manager at the same time.
     */
    private synchronized void restartDownload() {
        offlineMapManager.pause();
        offlineMapManager.restart();
    }

    private synchronized boolean startDownload() {
        boolean started = false;
        try {
            // mapCity is non-null here because the only caller is the click branch, which checks
            // it.
            offlineMapManager.downloadByCityName(mapCity.getCity());
            started = true;
        } catch (AMapException e) {
            e.printStackTrace();
            started = false;
        }
        return started;
    }

    public void bindCity(OfflineMapCity city) {
        // A null city is ignored, and the previously bound city stays in place.
        if (city != null) {
            mapCity = city;
            // A row is marked local when its city name equals the model's localCity name, and the
            // local suffix string is appended to it.
            if (AppManager.getInstance().getMapModel().localCity != null && mapCity.getCity().equals(AppManager.getInstance().getMapModel().localCity.getCity())) {
                views.cityName.setText(mapCity.getCity() + context.getString(R.string.offline_map_city_local));
            } else {
                views.cityName.setText(mapCity.getCity());
            }

            // Bytes to megabytes, truncated to two decimals. For example, 5,500,000 / 1,048,576 =
            // 5.2452, times 100 gives 524.52, cast to int gives 524, and divided by 100 gives
            // 5.24.
            double size = ((int) ((mapCity.getSize() / 1024D / 1024D) * 100)) / 100D;
            views.citySize.setText(String.valueOf(size) + " " + "M");

            // The status look appears only once the queued message is handled.
            postState(mapCity.getState(), mapCity.getcompleteCode(), downloadStarted);
        }
    }
}
