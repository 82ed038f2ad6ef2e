/*
 * Drives remote photo capture and album requests for watches. requestPhotograph, requestPicSync
 * and requestPicDelete fill an ApiRequest, attach a callback that runs mapResultCode and acts only
 * on code 10000, and submit it to the shared request manager. A successful photograph request
 * starts a per-watch wait. stateMap holds each watch's state, and updateState guards state changes
 * and publishes them on stateSubject only for the current watch. Photos are downloaded through
 * Glide and copied into app storage, and the copy's path is recorded in the watch data store,
 * where getLocalPhotoPath reads it back.
 */
package com.obsalin.watch2.Iflytek.Model.Album;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AlbumModel extends ResultParser {

    public enum REMOTE_CAMERA_STATE {
        Ready,
        Waiting,
        Success,
        Fail,
        TimeOut
    }

    /**
     * Keyed by watch id; a missing key reads as Ready through getState.
     */
    private Map<String, REMOTE_CAMERA_STATE> stateMap;

    /**
     * A Handler built with the no-argument constructor binds to the creating thread's Looper, so
     * this model must be built on a thread that has one, and its timeouts run on that thread.
     */
    private Handler handler;

    /**
     * The pending timeout of each watch's wait, so that a new wait replaces the earlier one.
     */
    private Map<String, Runnable> timeoutMap = new HashMap<>();

    /**
     * Emits only state changes accepted by updateState for the current watch. As a PublishSubject,
     * it gives subscribers only events sent after they subscribe.
     */
    public rx.subjects.PublishSubject<REMOTE_CAMERA_STATE> stateSubject =
            rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Integer> indexSubject =
            rx.subjects.PublishSubject.create();

    public AlbumModel() {
        super();
        stateMap = new HashMap<>();
        handler = new Handler();
    }

    /**
     * get() blocks until Glide has the file, so call this off the main thread. Any exception,
     * including a failed load, yields null.
     */
    public File downloadImageFile(Context context, String uri) {
        File imgFile = null;
        try {
            imgFile = Glide.with(context).load(uri).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
        } catch (Exception e) {
            // on failure null is returned
        }
        return imgFile;
    }

    /**
     * Returns the stored path only while the file still exists on disk. If no path was stored or
     * the file is gone, it returns "".
     */
    public String getLocalPhotoPath(String babyId, String photoId) {
        String uri = AppManager.getInstance().getWatchDataStore().getCachedPhotoUri(babyId, photoId);
        if (TextUtils.isEmpty(uri) || !new File(uri).exists()) {
            return "";
        }
        return uri;
    }

    /**
     * Copies into <external files dir>/photo/<babyId>/<random UUID>.jpg. Every call creates a new
     * file, even for the same photoId, and the stored path then points at the newest copy. Any
     * failure is printed and swallowed.
     */
    public void copyPhotoToAlbum(Context context, String babyId, String photoId, File sourceFile) {
        try {
            File parentFile = new File(context.getExternalFilesDir(null), "photo/" + babyId);
            if (!parentFile.exists()) {
                // The mkdirs result is not checked; if the directory cannot be made, opening the
                // output stream throws and the catch below handles it.
                parentFile.mkdirs();
            }

            String targetFileName = UUID.randomUUID() + ".jpg";
            File targetFile = new File(parentFile, targetFileName);
            // Both files are closed however the copy ends.
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }

            // Reached only after the copy finishes without an exception, so a failed copy leaves
            // the earlier stored path unchanged.
            AppManager.getInstance().getWatchDataStore().saveCachedPhotoUri(babyId, photoId, targetFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestPhotograph(final ApiRequest request, final String babyId) {
        // updateState writes Ready only if the watch is currently Waiting, for example after an
        // earlier request timed out. A watch in TimeOut or Fail keeps that state until the 10000
        // response calls startWaiting.
        updateState(babyId, REMOTE_CAMERA_STATE.Ready);

        request.url = "https://service.example/watch/photograph";
        request.params = new HashMap<String, String>();
        request.params.put("watchid", babyId);
        request.params.put("parg", "");
        request.requestMethod = OurRequest.ResRequestMethod.Post;

        request.callbacks.add(new RequestCallback() {

            @Override
            public void onComplete() {
                // Success is judged only by result code 10000. Any other code leaves the state as
                // it was and starts no timer.
                mapResultCode(request);
                if (request.resultCode == 10000) {
                    startWaiting(babyId);
                }
            }

        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    public void requestPicSync(final ApiRequest request, String babyId, int albumType,
            long startId, int count) {
        request.url = "https://service.example/watch/pic_sync";
        request.params = new HashMap<String, String>();
        request.params.put("watchid", babyId);
        request.params.put("type", String.valueOf(albumType));
        request.params.put("start_id", String.valueOf(startId));
        request.params.put("count", String.valueOf(count));
        request.requestMethod = OurRequest.ResRequestMethod.Get;

        request.callbacks.add(new RequestCallback() {

            @Override
            public void onComplete() {
                mapResultCode(request);
                if (request.resultCode == 10000) {
                    // Only a 10000 response is parsed. Otherwise no "photo_list" extra is set, so
                    // readers must handle its absence.
                    JSONObject result = JSON.parseObject(request.responseBody);
                    List<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
                    JSONArray picArray = result.getJSONArray("pics");
                    // A missing or empty "pics" array still stores an empty list, so a successful
                    // sync always provides "photo_list".
                    if (picArray != null && !picArray.isEmpty()) {
                        for (int i = 0; i < picArray.size(); i++) {
                            photoList.add(new PhotoInfo(picArray.getJSONObject(i)));
                        }
                    }
                    request.extras.put("photo_list", photoList);
                }
            }

        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    public void requestPicDelete(final ApiRequest request, String babyId, List<Long> photoIds) {
        request.url = "https://service.example/watch/pic_del";
        request.params = new HashMap<String, String>();
        request.params.put("watchid", babyId);

        // With no ids, the method returns after setting url and params but before adding a
        // callback or submitting, so no request is sent and no callback runs.
        if (photoIds == null || photoIds.size() <= 0) {
            return;
        }
        // Joins the ids with commas and drops the trailing one: [5, 7] builds "5,7," and becomes
        // "5,7".
        String ids = "";
        for (Long id : photoIds) {
            ids += id + ",";
        }
        if (ids.endsWith(",")) {
            ids = ids.substring(0, ids.length() - 1);
        }
        request.params.put("ids", ids);
        request.requestMethod = OurRequest.ResRequestMethod.Post;

        request.callbacks.add(new RequestCallback() {

            @Override
            public void onComplete() {
                mapResultCode(request);
                if (request.resultCode == 10000) {

                }
            }

        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    public void startWaiting(final String babyId) {
        // Written directly rather than through updateState, so entering Waiting emits nothing on
        // stateSubject.
        stateMap.put(babyId, REMOTE_CAMERA_STATE.Waiting);

        // An earlier wait's timer is cancelled. After 120 s (1000 * 120 ms) it marks TimeOut only
        // if the watch is still Waiting; an earlier Success is kept.
        Runnable timeout = new Runnable() {

            @Override
            public void run() {
                updateState(babyId, REMOTE_CAMERA_STATE.TimeOut);
            }

        };
        Runnable earlier = timeoutMap.put(babyId, timeout);
        if (earlier != null) {
            handler.removeCallbacks(earlier);
        }
        handler.postDelayed(timeout, 1000 * 120);
    }

    /**
     * A state is stored only if it is Success or the watch is currently Waiting. So Waiting can
     * change to Fail, but a TimeOut arriving after that Fail is dropped. babyId must not be null,
     * because equals is called on it.
     */
    public void updateState(String babyId, REMOTE_CAMERA_STATE state) {
        if (state == REMOTE_CAMERA_STATE.Success
                || getState(babyId) == REMOTE_CAMERA_STATE.Waiting) {
            stateMap.put(babyId, state);
            if (babyId.equals(AppManager.getInstance().getWatchManager().getCurrentWatchId())) {
                stateSubject.onNext(state);
            }
        }
    }

    /**
     * Watches never seen before read as Ready, which lets updateState reject Fail and TimeOut for
     * them.
     */
    public REMOTE_CAMERA_STATE getState(String babyId) {
        if (stateMap.containsKey(babyId)) {
            return stateMap.get(babyId);
        } else {
            return REMOTE_CAMERA_STATE.Ready;
        }
    }

}
