/*
 * Loads an album by chaining pic_sync pages from the oldest photo, then reverses the result into
 * photoList. photoList is the single list that the grid, the preview and the deletions work from.
 * For the remote camera, the screen follows AlbumModel's per-watch state. A take-photo request
 * records photographTime and lists the album again. endCameraWait marks the wait Success when the
 * newest photo is at least that new. That Success arrives through the subscription, which lists
 * the album once more. Every request callback skips UI work once the activity is finishing, and
 * the subscription is dropped in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;
import com.obsalin.watch2.Iflytek.Model.Album.PhotoInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.functions.Action1;

/**
 * One album of the current watch, newest first under month headers. INTENT_KEY_ALBUM_TYPE picks it:
 * 1 the remote camera (default 2, the watch album). A tap opens the preview; select mode deletes
 * the chosen photos. The remote camera album also asks the watch for a photo.
 */
public class AlbumDetailActivity extends BaseActivity {

    public static final String INTENT_KEY_ALBUM_TYPE = "INTENT_KEY_ALBUM_TYPE";
    public static final int ALBUM_TYPE_REMOTE_CAMERA = 1;
    public static final int ALBUM_TYPE_WATCH = 2;

    private static final int REQUEST_PREVIEW = 1;
    private static final int SPAN_COUNT = 3;
    // photos asked for per pic_sync call; a full page asks for the next one
    private static final int PAGE_COUNT = 50;

    private int albumType;
    private WatchInfo watchInfo;
    /**
     * Newest first. It is rebuilt by each full listing, shrunk by deletes, and handed to the
     * adapter and to the preview.
     */
    private ArrayList<PhotoInfo> photoList = new ArrayList<>();
    private PhotoListAdapter photoAdapter;
    private boolean selectMode = false;

    private TextView emptyText;
    private Button selectButton;
    private Button selectAllButton;
    private Button deleteButton;
    private Button takePhotoButton;
    private LoadingDialog loadingDialog;
    // when this screen last asked the watch for a photo, in whole seconds as create_time has them
    private long photographTime = Long.MAX_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_detail);
        // The watch album is used when the extra is absent.
        albumType = getIntent().getIntExtra(INTENT_KEY_ALBUM_TYPE, ALBUM_TYPE_WATCH);
        // Read once, so a watch switch made elsewhere does not change which watch this screen
        // shows.
        watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatch();
        setToolbarTitle(albumType == ALBUM_TYPE_REMOTE_CAMERA ? R.string.album_remote_camera_title : R.string.album_watch_title);

        emptyText = (TextView) findViewById(R.id.tv_album_empty);
        selectButton = (Button) findViewById(R.id.btn_album_select);
        selectAllButton = (Button) findViewById(R.id.btn_album_select_all);
        deleteButton = (Button) findViewById(R.id.btn_album_delete);
        takePhotoButton = (Button) findViewById(R.id.btn_album_take_photo);

        RecyclerView photoView = (RecyclerView) findViewById(R.id.rv_album);
        photoView.setLayoutManager(new StaggeredGridLayoutManager(SPAN_COUNT, StaggeredGridLayoutManager.VERTICAL));
        photoView.addItemDecoration(new GridSpacingItemDecoration(SPAN_COUNT,
                getResources().getDimensionPixelSize(R.dimen.album_grid_spacing)));
        photoAdapter = new PhotoListAdapter(this);
        photoView.setAdapter(photoAdapter);

        // As in the preview: only an admin deletes from the watch album.
        if (albumType == ALBUM_TYPE_WATCH && !watchInfo.isAdmin()) {
            selectButton.setVisibility(View.GONE);
        }

        if (albumType == ALBUM_TYPE_REMOTE_CAMERA) {
            takePhotoButton.setVisibility(View.VISIBLE);
            AlbumModel albumModel = AppManager.getInstance().getAlbumModel();
            // The current state is shown first because a PublishSubject only delivers changes made
            // after subscribing.
            showCameraState(albumModel.getState(watchInfo.getId()));
            Subscription stateSubscription = albumModel.stateSubject.subscribe(new Action1<AlbumModel.REMOTE_CAMERA_STATE>() {
                @Override
                public void call(AlbumModel.REMOTE_CAMERA_STATE state) {
                    showCameraState(state);
                    // Success starts a new listing. endCameraWait itself sets Success, so a
                    // listing that finds the photo leads to exactly one more listing. In that
                    // second listing the state is no longer Waiting, so the chain stops.
                    if (state == AlbumModel.REMOTE_CAMERA_STATE.TimeOut) {
                        Toast.makeText(AlbumDetailActivity.this, R.string.album_camera_timeout, Toast.LENGTH_SHORT).show();
                    } else if (state == AlbumModel.REMOTE_CAMERA_STATE.Success) {
                        requestPhotos(0, new ArrayList<PhotoInfo>());
                    }
                }
            });
            // The subscription is stored under this activity's toString(), the same key onDestroy
            // removes.
            SubscriptionManager.add(toString(), stateSubscription);
        }

        requestPhotos(0, new ArrayList<PhotoInfo>());
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super stops camera-state events from reaching views of a destroyed
        // screen.
        SubscriptionManager.removeAll(toString());
        // Dismissed here as well in case a request is still running when the screen closes.
        LoadingDialogs.dismissLoading(loadingDialog);
        super.onDestroy();
    }

    public WatchInfo getWatchInfo() {
        return watchInfo;
    }

    /**
     * Pages through pic_sync from startId, oldest first, and shows the whole album once a page
     * comes back short.
     */
    private void requestPhotos(final long startId, final ArrayList<PhotoInfo> loaded) {
        // Each page uses a new request, while the loaded list is passed along and grows across all
        // pages of one listing.
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(AlbumDetailActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        @SuppressWarnings("unchecked")
                        List<PhotoInfo> page = (List<PhotoInfo>) request.extras.get("photo_list");
                        loaded.addAll(page);
                        // A full page means more may follow, so the next request starts from this
                        // page's last id. For 120 photos the pages are 50, 50 and 20, and the
                        // short third page shows all 120. For exactly 100 photos, a third request
                        // returns 0 and ends the chain.
                        if (page.size() >= PAGE_COUNT) {
                            requestPhotos(page.get(page.size() - 1).getId(), loaded);
                        } else {
                            showPhotos(loaded);
                            endCameraWait(loaded);
                        }
                    } else {
                        // A failure on any page discards the pages already loaded; the grid keeps
                        // whatever it showed before.
                        ToastUtils.showToast(AlbumDetailActivity.this, R.string.album_load_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getAlbumModel().requestPicSync(request, watchInfo.getId(), albumType, startId, PAGE_COUNT);
    }

    /**
     * A remote-camera photo newer than the request is the watch's answer: the wait ends, and the
     * Success branch lists the album again.
     */
    private void endCameraWait(List<PhotoInfo> oldestFirst) {
        AlbumModel albumModel = AppManager.getInstance().getAlbumModel();
        // The list is oldest first, so its last element is the newest photo. photographTime is
        // Long.MAX_VALUE until this screen asks for a photo, so no photo can end a wait this
        // screen never started.
        if (albumType == ALBUM_TYPE_REMOTE_CAMERA
                && albumModel.getState(watchInfo.getId()) == AlbumModel.REMOTE_CAMERA_STATE.Waiting
                && !oldestFirst.isEmpty()
                && oldestFirst.get(oldestFirst.size() - 1).getCreateTime().getTime() >= photographTime) {
            albumModel.updateState(watchInfo.getId(), AlbumModel.REMOTE_CAMERA_STATE.Success);
        }
    }

    private void showPhotos(List<PhotoInfo> oldestFirst) {
        photoList.clear();
        // Reversing turns the oldest-first pages into the newest-first order used by the grid.
        for (int i = oldestFirst.size() - 1; i >= 0; i--) {
            photoList.add(oldestFirst.get(i));
        }
        refreshGrid();
    }

    private void refreshGrid() {
        photoAdapter.setPhotos(photoList);
        photoAdapter.notifyDataSetChanged();
        // The empty text is shown only when there is nothing to display.
        emptyText.setVisibility(photoList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void removePhotos(Set<Long> photoIds) {
        // Removing through the iterator avoids a ConcurrentModificationException during the loop.
        for (Iterator<PhotoInfo> it = photoList.iterator(); it.hasNext(); ) {
            if (photoIds.contains(it.next().getId())) {
                it.remove();
            }
        }
        // The adapter is given the removed ids as well as the shorter list.
        photoAdapter.setDeletedIds(photoIds);
        refreshGrid();
    }

    public void showPhotoPreview(long photoId) {
        Intent intent = new Intent(this, PhotoPreviewActivity.class);
        // The preview gets a copy, so its changes reach this screen only through the deleted list
        // it returns.
        intent.putExtra("INTENT_KEY_PHOTO_LIST", new ArrayList<>(photoList));
        intent.putExtra("INTENT_KEY_CURRENT_PHOTO_ID", photoId);
        intent.putExtra(INTENT_KEY_ALBUM_TYPE, albumType);
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data carries deletions; other results leave the grid unchanged.
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK && data != null) {
            @SuppressWarnings("unchecked")
            ArrayList<PhotoInfo> deletedList = (ArrayList<PhotoInfo>) data.getSerializableExtra("INTENT_KEY_DELETE_PHOTO_LIST");
            Set<Long> deletedIds = new HashSet<>();
            for (PhotoInfo photo : deletedList) {
                deletedIds.add(photo.getId());
            }
            removePhotos(deletedIds);
        }
    }

    /**
     * Called by the adapter whenever the selection or the select mode changes.
     */
    public void onSelectionChanged() {
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Called by the adapter on every bind.
     */
    public void setHasSelection(boolean hasSelection) {
        deleteButton.setEnabled(hasSelection);
    }

    public void onClickSelect(View v) {
        // This also runs after a successful delete, where it toggles select mode off.
        selectMode = !selectMode;
        photoAdapter.setSelectMode(selectMode);
        selectButton.setText(selectMode ? R.string.cancel : R.string.album_action_select);
        selectAllButton.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // The delete button stays disabled until the adapter reports a selection through
        // setHasSelection.
        deleteButton.setEnabled(false);
    }

    public void onClickSelectAll(View v) {
        photoAdapter.selectAll();
    }

    public void onClickDelete(View v) {
        new AlertDialogBuilder(this)
                .setTitle(R.string.hint)
                .setMessage(R.string.album_confirm_delete_selected)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedPhotos();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void deleteSelectedPhotos() {
        // The ids are copied before sending, so selection changes made while the request runs do
        // not change what is removed afterwards.
        final Set<Long> photoIds = new HashSet<>(photoAdapter.getSelectedIds());
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(AlbumDetailActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // Deletion is only reachable in select mode, so this toggle leaves select
                        // mode and resets the buttons.
                        onClickSelect(selectButton);
                        // The grid is trimmed locally rather than reloaded.
                        removePhotos(photoIds);
                        Toast.makeText(AlbumDetailActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtils.showToast(AlbumDetailActivity.this, R.string.hint, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getAlbumModel().requestPicDelete(request, watchInfo.getId(), new ArrayList<>(photoIds));
    }

    /**
     * Asks the watch for a photo. Once the server takes the request the camera waits (up to 120 s)
     * and the album is listed again, so a photo the watch has already sent shows and ends the wait.
     */
    public void onClickTakePhoto(View v) {
        // The time is truncated to a whole second but kept in milliseconds, so it compares with
        // create_time. For example, 1234567 ms becomes 1234000, and a photo stamped 1234000 still
        // counts as new.
        photographTime = System.currentTimeMillis() / 1000 * 1000;
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(AlbumDetailActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // The state is read back from the model instead of being assumed, so the
                        // button shows whatever the model now holds.
                        showCameraState(AppManager.getInstance().getAlbumModel().getState(watchInfo.getId()));
                        requestPhotos(0, new ArrayList<PhotoInfo>());
                    } else {
                        ToastUtils.showToast(AlbumDetailActivity.this, R.string.album_take_photo_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getAlbumModel().requestPhotograph(request, watchInfo.getId());
    }

    private void showCameraState(AlbumModel.REMOTE_CAMERA_STATE state) {
        // Only Waiting disables the button, so TimeOut and Success both let the user ask again.
        boolean waiting = state == AlbumModel.REMOTE_CAMERA_STATE.Waiting;
        takePhotoButton.setEnabled(!waiting);
        takePhotoButton.setText(waiting ? R.string.album_camera_waiting : R.string.album_take_photo);
    }
}
