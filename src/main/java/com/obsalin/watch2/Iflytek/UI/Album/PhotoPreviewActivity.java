/*
 * Shows a full-screen pager over the photos passed in the intent, opened on the one whose id
 * matches INTENT_KEY_CURRENT_PHOTO_ID, with the title showing that photo's date and time. Saving
 * takes the current photo from the local cache, or from a fresh download on a worker thread. It
 * copies the photo into a folder on external storage once the write permission is held. Deleting
 * sends a delete request for the current photo, then drops it from photoList and records it in
 * deletedPhotoList. Leaving by back, or removing the last photo, returns deletedPhotoList as the
 * activity result.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Album.PhotoInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PhotoPreviewActivity extends BaseActivity {

    /**
     * Pages in order. The pager adapter, the title and every save or delete index into this list
     * by the pager's current item.
     */
    private ArrayList<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
    private TextView titleText;
    private ViewPager photoPager;
    private LinearLayout operationLayout;
    private LoadingDialog loadingDialog;
    private PhotoPagerAdapter photoAdapter;

    /**
     * Returned to the caller under INTENT_KEY_DELETE_PHOTO_LIST by finishWithResult.
     */
    private ArrayList<PhotoInfo> deletedPhotoList = new ArrayList<>();

    /**
     * Read once when the activity object is created. Its id keys the photo cache and the delete
     * request.
     */
    final WatchInfo watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatch();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        initViews();
        // loadPhotos needs photoAdapter and photoPager, which initViews sets up, so this order
        // matters.
        loadPhotos();
    }

    private void initViews(){
        titleText = (TextView) findViewById(R.id.tv_toolbar_title);
        photoPager = (ViewPager)findViewById(R.id.vp_photo);
        operationLayout = (LinearLayout)findViewById(R.id.ll_operation);

        ImageView backIcon = (ImageView)findViewById(R.id.iv_toolbar_back);
        LinearLayout downLayout = (LinearLayout)findViewById(R.id.ll_download);
        LinearLayout deleteLayout = (LinearLayout)findViewById(R.id.ll_delete);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // When the extra is missing, the album is taken as the remote camera album.
        int albumType = getIntent().getIntExtra(AlbumDetailActivity.INTENT_KEY_ALBUM_TYPE, AlbumDetailActivity.ALBUM_TYPE_REMOTE_CAMERA);
        // Only the watch album decides delete visibility here; for other album types the delete
        // row keeps its layout visibility.
        if(albumType == AlbumDetailActivity.ALBUM_TYPE_WATCH){
            if(watchInfo != null && watchInfo.isAdmin()){
                deleteLayout.setVisibility(View.VISIBLE);
            } else {
                deleteLayout.setVisibility(View.GONE);
            }
        }

        downLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionAndDownload();
            }
        });

        // Deletion needs confirmation, and only the positive button sends the request.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialogBuilder(PhotoPreviewActivity.this)
                        .setTitle(R.string.hint)
                        .setMessage(R.string.confirm_delete_this_photo)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCurrentPhoto();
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
        });

        photoAdapter = new PhotoPagerAdapter();
        photoPager.setAdapter(photoAdapter);
        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Keeps the title on the date and time of the page the user lands on.
                PhotoInfo photo = photoList.get(position);
                updateDateTitle(photo.getCreateTime());
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        photoPager.setOnTouchListener(new View.OnTouchListener() {
            ViewConfiguration viewConfiguration = ViewConfiguration.get(PhotoPreviewActivity.this);
            // The paging slop from the system configuration, scaled for the screen.
            float touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(viewConfiguration);
            boolean isDragging = false;
            float downX = 0, downY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        isDragging = false;
                        downX = event.getX();
                        downY = event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float diffX = Math.abs(event.getX() - downX);
                        float diffY = Math.abs(event.getY() - downY);
                        // Movement counts as a drag unless it stays under the slop and is at least
                        // as horizontal as vertical. With a slop of 16, dx 10 and dy 4 is not a
                        // drag, while dx 10 with dy 12, or dx 20, is.
                        if (diffX < touchSlop && diffX >= diffY)
                        {
                            isDragging = false;
                        }
                        else
                        {
                            isDragging = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (!isDragging)
                        {
                        }
                        break;
                }
                // Returning false leaves every event to the pager, so paging works as usual.
                return false;
            }
        });
    }

    //下载图片
    private void checkPermissionAndDownload() {

        // From API 23 the write permission is granted at run time; below that it comes with the
        // install and the download starts at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                downloadCurrentPhoto();
            } else {
                // The answer arrives in onRequestPermissionsResult with request code 1002.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        1002);
            }
        } else {
            downloadCurrentPhoto();
        }
    }

    //进行下载到本地图片
    private void downloadCurrentPhoto() {
        int currentPosition = photoPager.getCurrentItem();
        final PhotoInfo photo = photoList.get(currentPosition);
        loadingDialog = LoadingDialogs.showLoading(PhotoPreviewActivity.this, loadingDialog);
        // Looked up on the UI thread before the worker starts. An empty path sends the worker to
        // download the file instead.
        String cachedPath = AppManager.getInstance().getAlbumModel().getLocalPhotoPath(watchInfo.getId(), String.valueOf(photo.getId()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 优先从缓存找
                final File file = !TextUtils.isEmpty(cachedPath)
                        ? new File(cachedPath)
                        : AppManager.getInstance().getAlbumModel().downloadImageFile(PhotoPreviewActivity.this, photo.getDownloadFileUrl());
                // Dismissing the dialog and showing the toast happen back on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialogs.dismissLoading(loadingDialog);
                        // A failed download gives null here, and saveToGallery turns that into
                        // false and the failure toast.
                        showDownloadResult(file);
                    }
                });
            }
        }).start();
    }

    //显示保存成功或者失败原因
    private void showDownloadResult(File file){
        if (saveToGallery(this, file)) {
            Toast.makeText(PhotoPreviewActivity.this, getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PhotoPreviewActivity.this, getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
        }
    }

    //删除当前的图片
    private void deleteCurrentPhoto(){

        // The position is captured now, and the callback later removes the page at this index.
        final int currentPosition = photoPager.getCurrentItem();
        final PhotoInfo photo = photoList.get(currentPosition);

        List<Long> photoIdList = new ArrayList<>();
        photoIdList.add(photo.getId());

        final ApiRequest request = new ApiRequest();
        // The callback runs on each state change. While the request is Getting, the loading dialog
        // shows; once it is finished, the dialog closes and the result is handled.
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting){
                    loadingDialog = LoadingDialogs.showLoading(PhotoPreviewActivity.this, loadingDialog);
                }else if(request.isFinished()){
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // 10000 is treated as success. Any other code is handed to ToastUtils to show.
                    if (request.resultCode == 10000) {
                        removePhotoAt(currentPosition);
                        Toast.makeText(PhotoPreviewActivity.this,R.string.delete_success,Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtils.showToast(PhotoPreviewActivity.this, R.string.hint, request.resultCode);
                    }
                }
            }
        });

        // The request carries a single id, the photo that was on screen.
        AppManager.getInstance().getAlbumModel().requestPicDelete(request, watchInfo.getId(), photoIdList);
    }

    private void updateDateTitle(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String title = String.format(PhotoPreviewActivity.this.getString(R.string.date_time_format),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        // The smaller text size covers everything after the first line break. With no line break,
        // indexOf gives -1, end becomes 0 and the whole title is sized down.
        int end = title.indexOf("\n") + 1;
        SpannableString ss = new SpannableString(title);
        ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.text_size_11)),
                end, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setText(ss);
    }

    private void loadPhotos(){

        // Both extras are read under these literal names.
        ArrayList<PhotoInfo> selectedPhotoList = (ArrayList<PhotoInfo>)getIntent().getSerializableExtra("INTENT_KEY_PHOTO_LIST");
        long currentPhotoId = getIntent().getLongExtra("INTENT_KEY_CURRENT_PHOTO_ID", -1);

        photoList.addAll(selectedPhotoList);
        // Notifies before setCurrentItem, so the pager has the full count when it moves to the
        // target.
        photoAdapter.notifyDataSetChanged();

        int targetIndex = 0;
        // If no id matches, the pager opens at index 0 and this method sets no title.
        for (PhotoInfo photo : photoList){
            if (photo.getId() == currentPhotoId){
                targetIndex = photoList.indexOf(photo);
                updateDateTitle(photo.getCreateTime());
            }
        }
        photoPager.setCurrentItem(targetIndex);
    }

    private void removePhotoAt(int index) {
        // Recorded before removal so the result tells the caller about it.
        deletedPhotoList.add(photoList.get(index));
        photoList.remove(index);
        // Removing the last photo closes the screen at once and returns the result.
        if(photoList.size() <= 0){
            finishWithResult();
        }
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page, and the pages
        // after the removed index move down by one.
        photoAdapter.notifyDataSetChanged();
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_KEY_DELETE_PHOTO_LIST", deletedPhotoList);
        setResult(RESULT_OK, intent);
        finish();
    }

    private class PhotoPagerAdapter extends PagerAdapter{

        /**
         * Page views handed back by destroyItem, which instantiateItem reuses first in, first out.
         */
        private LinkedList<View> photoViewCache = new LinkedList<>();
        // the photo each page view was last given, so a late download skips a reused view
        private Map<View, PhotoInfo> shownPhotos = new HashMap<>();
        /**
         * The view of the page most recently built by instantiateItem.
         */
        private ImageView currentImageView = null;

        @Override
        public int getCount() {
            return photoList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            if(photoViewCache.size() == 0){
                currentImageView = new ImageView(container.getContext());
            }else{
                currentImageView = (ImageView)photoViewCache.removeFirst();
            }

            // Cancels any Glide load still aimed at a reused view.
            Glide.clear(currentImageView);

            //加载 Photo
            final PhotoInfo photo = photoList.get(position);
            // The key is the view itself, so a reused view's entry is replaced by the page it now
            // shows.
            shownPhotos.put(currentImageView, photo);
            // Cache entries are keyed by watch id and photo id. On a miss, the placeholder shows
            // while a worker thread downloads the photo. A good file is cached and shown;
            // otherwise the remote URL is loaded directly, unless the view now shows another photo.
            String cachePath = AppManager.getInstance().getAlbumModel().getLocalPhotoPath(watchInfo.getId(),String.valueOf(photo.getId()));
            if (!TextUtils.isEmpty(cachePath)){
                Glide.with(PhotoPreviewActivity.this)
                        .load(cachePath)
                        .placeholder(R.drawable.chat_msg_placeholder)
                        .into(currentImageView);
            }else{
                currentImageView.setImageResource(R.drawable.chat_msg_placeholder);
                // the view of this page, since the field moves on to the next page created
                final ImageView imageView = currentImageView;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final File file = AppManager.getInstance().getAlbumModel().downloadImageFile(PhotoPreviewActivity.this,photo.getDownloadFileUrl());
                        // post brings the cache copy and the Glide call back onto the UI thread.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                String url = photo.getDownloadFileUrl();
                                if(file != null && file.exists()){
                                    AppManager.getInstance().getAlbumModel().copyPhotoToAlbum(PhotoPreviewActivity.this,watchInfo.getId(),String.valueOf(photo.getId()),file);
                                    url = file.getPath();
                                }
                                if (shownPhotos.get(imageView) == photo)
                                    Glide.with(PhotoPreviewActivity.this)
                                            .load(url)
                                            .placeholder(R.drawable.chat_msg_placeholder)
                                            .into(imageView);
                            }
                        });
                    }
                }).start();
            }

            // Views are reused, so each one is added back at full size on every instantiation.
            container.addView(currentImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return currentImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View)object;

            container.removeView(view);
            // Kept for reuse rather than dropped. Its Glide load is cleared only when it is next
            // reused.
            photoViewCache.add(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, which
            // removePhotoAt relies on.
            return POSITION_NONE;
        }
    }

    /**
     * Copies sourceFile into a folder named after the app on external storage, under a random UUID
     * name ending in .jpg. It then asks the media scanner to index the copy so that it shows in
     * the gallery. Any exception, including one from a null or missing source, returns false.
     */
    public boolean saveToGallery(Context context, File sourceFile) {
        try {
            File appDir = new File(Environment.getExternalStorageDirectory(), AppManager.getInstance().getContext().getString(R.string.app_name));
            if (!appDir.exists()) {
                // If this fails, opening the output file throws and the method returns false.
                appDir.mkdirs();
            }
            String fileName = UUID.randomUUID() + ".jpg";
            File newFile = new File(appDir, fileName);

            // try-with-resources closes both streams even when the copy throws.
            try (InputStream in = new FileInputStream(sourceFile);
                 FileOutputStream out = new FileOutputStream(newFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes with RESULT_OK and the deleted list, which may be empty.
        finishWithResult();
    }

    // 同意权限后继续下载并保存
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1002 is the code used in checkPermissionAndDownload. On a grant the download goes ahead;
        // on a denial a dialog explains why, and nothing is retried. An interrupted request
        // (empty results) does neither.
        if (requestCode == 1002 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadCurrentPhoto();
            } else {
                (new AlertDialogBuilder(this))
                        .setTitle(R.string.hint)
                        .setMessage(R.string.write_external_no_permission_hint)
                        .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }
}
