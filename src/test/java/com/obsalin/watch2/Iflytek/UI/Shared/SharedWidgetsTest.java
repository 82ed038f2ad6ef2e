/*
 * Exercises the shared widgets one at a time, with no server: the single and multi pickers shown
 * through TestLists, the countdown button and the debounced click driven by the paused main-looper
 * clock, the loading dialog and the frame animator, the circle and rounded-corner shapes drawn
 * with native graphics, and the MIME lookup and URI grant helper. The tests share nothing but the
 * TITLES rows, and each builds its own views or activity.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.hbxwatchfeidian.cn.R;
import com.iflytek.cloud.storage.file.FileSuffixToMime;
import com.obsalin.watch2.Iflytek.OurUtility.FrameAnimator;
import com.obsalin.watch2.Iflytek.UI.Shared.image.CircleCropTransformation;
import com.obsalin.watch2.Iflytek.util.IntentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsTest {

    private static final List<String> TITLES = Arrays.asList("不提醒", "响铃", "震动");

    /**
     * Reads a row's check box only after TestLists.row has run pending work, so the state seen is
     * the one after the click has rebound the row.
     */
    private static boolean checked(RecyclerView list, int position) {
        return ((CheckBox) TestLists.row(list, position).findViewById(R.id.cb_item)).isChecked();
    }

    @Test
    public void singlePickerMovesTheOneCheckToTheClickedRow() {
        // The last argument preselects row 0, which the first click moves away from.
        SingleSelectAdapter adapter = new SingleSelectAdapter(RuntimeEnvironment.getApplication(), TITLES, 0);
        RecyclerView list = TestLists.show(adapter);

        TestLists.row(list, 2).performClick();
        assertEquals(2, adapter.getSelectedPosition());
        assertFalse(checked(list, 0));
        assertTrue(checked(list, 2));
        // clicking the chosen row keeps it chosen
        TestLists.row(list, 2).performClick();
        assertEquals(2, adapter.getSelectedPosition());
    }

    @Test
    public void multiPickerTogglesTheClickedRows() {
        // Starts with row 1 chosen: clicking 2 adds it and clicking 1 removes it, leaving only
        // [2].
        MultiSelectAdapter adapter = new MultiSelectAdapter(RuntimeEnvironment.getApplication(), TITLES,
                new ArrayList<>(Arrays.asList(1)));
        RecyclerView list = TestLists.show(adapter);

        TestLists.row(list, 2).performClick();
        TestLists.row(list, 1).performClick();
        assertEquals(Arrays.asList(2), adapter.getSelectedPositions());
        assertFalse(checked(list, 1));
        assertTrue(checked(list, 2));
    }

    @Test
    public void countdownEndsWithItsLabelBack() {
        Button button = new Button(RuntimeEnvironment.getApplication());
        new CountDownButtonTimer(button).beginCountdown();
        // After 30 seconds of looper time the countdown is still running, so the button stays
        // disabled and shows the remaining seconds as a number no higher than 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(button.isEnabled());
        assertTrue(Integer.parseInt(button.getText().toString()) <= 30);

        // 31 more seconds, 61 in all, run the countdown out, which must re-enable the button and
        // put its idle label back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(button.isEnabled());
        assertEquals("获取验证码", button.getText().toString());
    }

    @Test
    public void secondClickWithinASecondIsDropped() {
        final int[] clicks = new int[1];
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                clicks[0]++;
            }
        });
        // The looper clock is not moved between the two clicks, so the second one falls inside the
        // debounce window and must not reach onDebouncedClick.
        view.performClick();
        view.performClick();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void loadingDialogPlaysTheFramesItIsGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog dialog = LoadingDialogs.showLoading(activity, null);
        // The first frame must already be on the image right after setFrames, before the looper
        // runs.
        dialog.setFrames(new int[]{R.drawable.location_refresh_0001, R.drawable.location_refresh_0002});

        ImageView image = (ImageView) dialog.findViewById(R.id.iv_loading);
        assertEquals(R.drawable.location_refresh_0001, shadowOf(image.getDrawable()).getCreatedFromResId());
        LoadingDialogs.dismissLoading(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void frameAnimatorStartedAgainBeforeItsTickRunsKeepsOneLoop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] stops = {0};
        FrameAnimator animator = new FrameAnimator(new ImageView(activity),
                new int[]{R.drawable.location_refresh_0001, R.drawable.location_refresh_0002}, 100, () -> stops[0]++);
        // Start, run pending work, stop, then start again at once; after one 100 ms frame interval
        // and a final stop, the stop listener must have run exactly once in all.
        animator.start();
        shadowOf(Looper.getMainLooper()).idle();
        animator.stop();
        animator.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        animator.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, stops[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesAreCutToACircleAndToRoundedCorners() {
        // A 300 by 200 source is cropped to a 200 by 200 circle on the shorter side; the corner
        // (0, 0) lies outside the circle and must be transparent, while the centre (100, 100)
        // keeps the source red.
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        Bitmap circle = new CircleCropTransformation(RuntimeEnvironment.getApplication())
                .transform(BitmapResource.obtain(source, new BitmapPoolAdapter()), 300, 200).get();
        assertEquals(200, circle.getWidth());
        assertEquals(200, circle.getHeight());
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(Color.RED, circle.getPixel(100, 100));

        RoundedDrawable rounded = new RoundedDrawable(new ColorDrawable(Color.BLUE));
        rounded.setCornerRadius(20);
        // With a radius of 20 on a 100 by 40 box, the corner (0, 0) is cut away and the centre
        // (50, 20) must be the wrapped blue.
        rounded.setBounds(0, 0, 100, 40);
        Bitmap drawn = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        rounded.draw(new Canvas(drawn));
        assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
        assertEquals(Color.BLUE, drawn.getPixel(50, 20));

        // a drawable wrapped later, within bounds away from the origin
        RoundedDrawable offset = new RoundedDrawable(null);
        offset.setCornerRadius(20);
        // The bounds start at (10, 10), so that pixel is the cut corner of the shape; (60, 45)
        // lies 5 px above the bottom edge in the straight middle span and must be blue from the
        // drawable wrapped after construction.
        offset.setBounds(10, 10, 110, 50);
        offset.setWrappedDrawable(new ColorDrawable(Color.BLUE));
        drawn = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        offset.draw(new Canvas(drawn));
        assertEquals(0, Color.alpha(drawn.getPixel(10, 10)));
        assertEquals(Color.BLUE, drawn.getPixel(60, 45));
    }

    @Test
    public void filesGetTheirMimeAndSharedUrisTheirGrants() {
        FileSuffixToMime mimes = new FileSuffixToMime();
        assertEquals("image/jpeg", mimes.getMime("photo.jpeg"));
        // A suffix the table does not know yields null rather than a default type.
        assertEquals(null, mimes.getMime("voice.spx"));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("content://files/photo.jpeg");
        // With the last argument true, the intent keeps the given data and type and must also
        // carry the write grant flag.
        IntentHelper.setDataWithFlags(RuntimeEnvironment.getApplication(), intent, "image/jpeg", uri, true);
        assertEquals(uri, intent.getData());
        assertEquals("image/jpeg", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    }
}
