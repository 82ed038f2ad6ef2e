/*
 * Robolectric tests of the album grid and the photo preview against the seeded stub server. setUp
 * starts the server, logs in and records the current watch id, and tearDown stops the server. Each
 * test adds photos through the server, opens AlbumDetailActivity for an album type, and waits
 * until the grid adapter reaches an expected item count. tapPhoto lays out the grid, clicks a cell
 * and returns the Intent the click started, and the preview is built from that Intent. Server
 * replies come back on other threads, so every check is polled through waitFor, which idles the
 * main looper between short sleeps.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;
import com.obsalin.watch2.Iflytek.Model.Album.PhotoInfo;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlbumDetailActivityTest {

    /**
     * Eight fixed bytes serve as photo content. The saved file and the server's copy are compared
     * against them byte for byte.
     */
    private static final byte[] IMAGE = {1, 2, 3, 4, 5, 6, 7, 8};

    private StubServer server;
    private String watchId;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
        watchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void gridShowsTheServersPhotosAndATapOpensThePreviewAtThatPhoto() {
        // After the watch takes a type-2 photo, the type-2 album holds 4 items: month headers at
        // positions 0 and 2, the new photo at 1 and the seed's photo 1 at 3.
        long newId = server.watchTakesPhoto(watchId, 2, IMAGE);
        AlbumDetailActivity album = openAlbum(2, 4);
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        // newest first, each month under its header; the remote-camera photo stays out
        assertEquals(1000, grid.getAdapter().getItemViewType(0));
        assertEquals(1000, grid.getAdapter().getItemViewType(2));

        // Position 3 is the older seed photo with id 1. The preview receives the album type and
        // the full two-photo list, newest first.
        Intent preview = tapPhoto(album, 3);
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1L, preview.getLongExtra("INTENT_KEY_CURRENT_PHOTO_ID", -1));
        assertEquals(2, preview.getIntExtra("INTENT_KEY_ALBUM_TYPE", 0));
        ArrayList<?> photos = (ArrayList<?>) preview.getSerializableExtra("INTENT_KEY_PHOTO_LIST");
        assertEquals(newId, ((PhotoInfo) photos.get(0)).getId());
        assertEquals(2, photos.size());
    }

    @Test
    public void previewSavesAPhotoToThePhoneAndDeletesOneOnTheServer() throws Exception {
        final long newId = server.watchTakesPhoto(watchId, 2, IMAGE);
        AlbumDetailActivity album = openAlbum(2, 4);
        Intent previewIntent = tapPhoto(album, 1);
        // The preview is built from the exact Intent the tap produced, so it sees the same extras
        // a real launch would.
        final PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, previewIntent).setup().get();

        // The permission is granted before the click so that the save path runs, rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preview.findViewById(R.id.ll_download).performClick();
        final String saved = preview.getString(R.string.download_complete);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The saved file is expected in a folder named after the app under external storage, and
        // it must hold exactly the served bytes.
        File[] files = new File(Environment.getExternalStorageDirectory(), preview.getString(R.string.app_name)).listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(IMAGE, Files.readAllBytes(files[0].toPath()));

        preview.findViewById(R.id.ll_delete).performClick();
        clickPositive();
        // the server drops the photo before the preview has its reply: wait for the preview too
        final String deleted = preview.getString(R.string.delete_success);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !hasPhoto(newId) && deleted.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Photo 1 must remain, showing that only the previewed photo, the newest, was deleted.
        assertTrue(hasPhoto(1));
        shadowOf(Looper.getMainLooper()).idle();
        preview.onBackPressed();
        // The result from the back press is handed to the album by hand. Only after that does the
        // grid drop the deleted photo, going from 4 items to 2: one header and one photo.
        shadowOf(album).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        assertEquals(2, grid.getAdapter().getItemCount());
        // The first photo in the list passed to the preview is now photo 1, since the deleted
        // photo had been first.
        assertEquals(1L, ((PhotoInfo) ((ArrayList<?>) tapPhoto(album, 1).getSerializableExtra("INTENT_KEY_PHOTO_LIST")).get(0)).getId());
    }

    @Test
    public void deletesTheSelectedPhotos() {
        final long newId = server.watchTakesPhoto(watchId, 2, IMAGE);
        AlbumDetailActivity album = openAlbum(2, 4);
        Button delete = (Button) album.findViewById(R.id.btn_album_delete);
        // Entering select mode leaves delete disabled until a photo is picked.
        album.findViewById(R.id.btn_album_select).performClick();
        assertFalse(delete.isEnabled());
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        // The grid needs an explicit measure and layout before findViewHolderForAdapterPosition
        // can return holders.
        layout(grid);
        // Position 1 is the newest photo, the one the server is later expected to drop.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        layout(grid);
        assertTrue(delete.isEnabled());

        delete.performClick();
        clickPositive();
        // the server drops the photo before the screen has its reply: wait for the grid too
        final RecyclerView shown = grid;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !hasPhoto(newId) && shown.getAdapter().getItemCount() == 2;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasPhoto(1));
        assertEquals(2, grid.getAdapter().getItemCount());
        // Once the delete has gone through, the delete button is hidden again.
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void deleteIsHiddenForANonAdminOnTheWatchAlbum() {
        // the seed account is a plain member of the second watch
        AppManager.getInstance().getWatchManager().setCurrentWatchId("865000000000002");
        // The second watch's type-2 album is expected to hold 2 items, and position 1 is a photo
        // that tapPhoto can open.
        AlbumDetailActivity album = openAlbum(2, 2);
        assertEquals(View.GONE, album.findViewById(R.id.btn_album_select).getVisibility());

        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, tapPhoto(album, 1)).setup().get();
        assertEquals(View.GONE, preview.findViewById(R.id.ll_delete).getVisibility());
    }

    @Test
    public void remoteCameraPhotoIsListedAndEndsTheWait() {
        // Type 1 is the album that holds remote-camera photos. It starts with 2 items, and the new
        // shot must bring it to 4.
        final AlbumDetailActivity album = openAlbum(1, 2);
        final Button takePhoto = (Button) album.findViewById(R.id.btn_album_take_photo);
        assertEquals(View.VISIBLE, takePhoto.getVisibility());

        takePhoto.performClick();
        final RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait counts as over only when the two new items are shown and the button is
                // enabled again.
                return grid.getAdapter().getItemCount() == 4 && takePhoto.isEnabled();
            }
        });
        // The server appends the watch's photo to its state, so the last entry is the new shot. It
        // must have type 1 and appear first in the grid.
        JSONArray photos = server.getWatchState(watchId).getJSONArray("photos");
        JSONObject taken = photos.getJSONObject(photos.size() - 1);
        assertEquals(1, taken.getIntValue("type"));
        assertEquals(taken.getLongValue("id"), ((PhotoInfo) ((ArrayList<?>) tapPhoto(album, 1)
                .getSerializableExtra("INTENT_KEY_PHOTO_LIST")).get(0)).getId());
        assertEquals(album.getString(R.string.album_take_photo), takePhoto.getText().toString());
        assertEquals(AlbumModel.REMOTE_CAMERA_STATE.Success, AppManager.getInstance().getAlbumModel().getState(watchId));

        // Idling past two minutes checks that a finished wait leaves no timeout behind: the button
        // stays enabled and no timeout toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(takePhoto.isEnabled());
        assertNotEquals(album.getString(R.string.album_camera_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondPhotoRequestWaitsItsOwnTwoMinutes() {
        AlbumModel model = AppManager.getInstance().getAlbumModel();
        // The second request is sent 100 s after the first and checked 30 s later. That is 130 s
        // after the first request but only 30 s into the second one's own two minutes, so the
        // state must still be Waiting.
        for (int seconds : new int[]{100, 30}) {
            ApiRequest request = new ApiRequest();
            model.requestPhotograph(request, watchId);
            assertEquals(10000, TestBackend.await(request).resultCode);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        }
        assertEquals(AlbumModel.REMOTE_CAMERA_STATE.Waiting, model.getState(watchId));
    }

    @Test
    public void aLateDownloadLeavesARecycledViewToItsNewPhoto() throws Exception {
        final long newId = server.watchTakesPhoto(watchId, 2, IMAGE);
        AlbumDetailActivity album = openAlbum(2, 4);
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        layout(grid);
        final AlbumModel model = AppManager.getInstance().getAlbumModel();
        // Both photos' files must be in the local cache before the race is set up; an empty path
        // means not downloaded.
        waitFor(() -> !model.getLocalPhotoPath(watchId, "1").isEmpty() && !model.getLocalPhotoPath(watchId, "" + newId).isEmpty());
        String cached = model.getLocalPhotoPath(watchId, "1");
        // the newest photo is downloaded again while its grid cell moves on to photo 1
        assertTrue(new File(model.getLocalPhotoPath(watchId, "" + newId)).delete());
        // Binding the holder to position 1 starts the newest photo's download. Rebinding it
        // straight away to position 3, photo 1, means that download ends after the view already
        // belongs to photo 1.
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(1);
        ((PhotoListAdapter) grid.getAdapter()).onBindViewHolder(holder, 1);
        ((PhotoListAdapter) grid.getAdapter()).onBindViewHolder(holder, 3);
        waitFor(() -> !model.getLocalPhotoPath(watchId, "" + newId).isEmpty());
        // Once the late download has finished, the view must still be loading photo 1's cached
        // file, not the newest photo.
        assertEquals(cached, loaded(holder.itemView.findViewById(R.id.riv_preview)));

        // the same in the preview: a page view reused for photo 1 before the other download ends
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, tapPhoto(album, 1)).setup().get();
        // The preview opens at the newest photo; its cached file is removed again so that page 0
        // must download it.
        assertTrue(new File(model.getLocalPhotoPath(watchId, "" + newId)).delete());
        ViewPager pager = (ViewPager) preview.findViewById(R.id.vp_photo);
        PagerAdapter pages = pager.getAdapter();
        // Page 0 is instantiated, which starts its download, and is then destroyed. The identity
        // check proves the view is reused for page 1, the photo 1 page.
        Object page = pages.instantiateItem(pager, 0);
        pages.destroyItem(pager, 0, page);
        assertTrue(page == pages.instantiateItem(pager, 1));
        waitFor(() -> !model.getLocalPhotoPath(watchId, "" + newId).isEmpty());
        assertEquals(cached, loaded((View) page));
    }

    @Test
    public void anInterruptedPermissionRequestIsIgnored() {
        AlbumDetailActivity album = openAlbum(2, 2);
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, tapPhoto(album, 1)).setup().get();
        // Empty permission and result arrays for request code 1002 are what an interrupted request
        // delivers. The test expects no save and no denial dialog.
        preview.onRequestPermissionsResult(1002, new String[0], new int[0]);
        // neither the save nor the denial dialog
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    /** What Glide was last asked to load into the view. */
    private static Object loaded(View view) throws Exception {
        // getDeclaredField looks only at the tag's own class. If the tag's class changes or the
        // field is inherited, this throws instead of returning a value.
        Field model = view.getTag().getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(view.getTag());
    }

    private AlbumDetailActivity openAlbum(int type, final int items) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity.class);
        intent.putExtra(AlbumDetailActivity.INTENT_KEY_ALBUM_TYPE, type);
        AlbumDetailActivity album = Robolectric.buildActivity(AlbumDetailActivity.class, intent).setup().get();
        final RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        // Loading is asynchronous, so the album counts as ready only when the adapter reports
        // exactly the expected count. Otherwise waitFor fails after its rounds.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == items;
            }
        });
        return album;
    }

    private static void layout(RecyclerView grid) {
        shadowOf(Looper.getMainLooper()).idle();
        // Fixed 1080 by 1920 exact specs give the grid a real size, so cells are laid out and
        // their holders can be found.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
    }

    /** Taps the photo at an adapter position and returns the preview Intent it started. */
    private static Intent tapPhoto(AlbumDetailActivity album, int position) {
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        layout(grid);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // getNextStartedActivity consumes the recorded Intent, so each tap returns its own Intent.
        // A null means the tap started nothing.
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static void clickPositive() {
        // Expects the latest dialog to be the support AlertDialog asking to confirm. Any other
        // dialog type throws ClassCastException here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private boolean hasPhoto(long id) {
        // Reads the server's state for whichever watch is current at call time, so it follows a
        // test that switches watches.
        for (Object o : server.getWatchState(AppManager.getInstance().getWatchManager().getCurrentWatchId()).getJSONArray("photos")) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(Callable<Boolean> condition) {
        try {
            // At most 1000 rounds of idle plus a 5 ms sleep, at least about five seconds.
            // Exceptions from the condition are rethrown unchecked.
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                TestBackend.sleep(5);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("condition not met");
    }
}
