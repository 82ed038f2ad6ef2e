/*
 * Robolectric tests of ChatActivity against the seeded stub server. setUp starts the server, logs
 * in and refreshes the groups so the seed's groups and messages are known. tearDown destroys any
 * CloudStorage instance and stops the server unless a test already did. Tests open a chat for a
 * seed group and play the other side over plain HTTP. watchSends posts a form to the server's
 * watch endpoint, and storedFile reads back an uploaded file, so what the app sent and received
 * can be checked byte for byte. Every wait goes through waitFor, which advances the looper clock a
 * frame at a time between real sleeps, so both timers and network callbacks make progress.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.util.file.FileUtils;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.storage.StoragePaths;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The seed's first watch, used as the sender id in watchSends.
     */
    private static final String WATCH = "865000000000001";
    /** The family group of the seed's first watch (type -1, an FD1 watch: voice only at first). */
    private static final String FAMILY = "1";
    /** The parents' group of the seed (no watch: text and pictures offered). */
    private static final String PARENTS = "3";

    /**
     * Set to null by a test that stops the server itself, so tearDown does not stop it twice.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
        ApiRequest groups = new ApiRequest();
        AppManager.getInstance().getGroupManager().refreshGroups(groups);
        assertEquals(10000, TestBackend.await(groups).resultCode);
    }

    @After
    public void tearDown() {
        // The cloud storage instance outlives the activity, so it is destroyed here to keep it out
        // of the next test.
        if (CloudStorage.getCloudStorage() != null) {
            CloudStorage.getCloudStorage().destroy();
        }
        if (server != null) {
            TestBackend.stop(server);
        }
    }

    /**
     * setup takes the activity through create, start and resume, so the chat is live and starts
     * loading right away.
     */
    private static ActivityController<ChatActivity> start(String groupId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("INTENT_KEY_GROUP_ID", groupId);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private static ChatActivity open(String groupId) {
        return start(groupId).get();
    }

    /** Runs the main looper, a frame at a time, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            // Advancing 16 ms per round moves the looper clock forward, so delayed posts such as
            // the polling timer also fire. A plain idle would not run them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) {
                return;
            }
            // With 1000 rounds and 10 ms sleeps, a condition gets at least about ten seconds of
            // real time to come true.
            TestBackend.sleep(10);
        }
        throw new AssertionError("condition not met");
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.rv_chat_msg_list);
    }

    /** The newest message's row, when it is on screen. */
    private static View lastRow(Activity activity) {
        RecyclerView list = list(activity);
        // Null when the last row is not laid out, for example before the first layout or when it
        // is scrolled off screen.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        return holder == null ? null : holder.itemView;
    }

    /** The texts of the message rows on screen. */
    private static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list(activity);
        // Only attached child rows are read, so rows scrolled out of view are missing. Rows whose
        // text view is hidden are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_text_msg);
            if (text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static ChatMsgInfo latest(String groupId) {
        List<ChatMsgInfo> messages = AppManager.getInstance().getGroupManager().getGroupMessages(groupId);
        // Assumes the group already has messages; an empty list throws here.
        return messages.get(messages.size() - 1);
    }

    /** The watch sends to its group (what a watch does, not the app): text, or a voice as bytes. */
    private void watchSends(String groupId, int type, String text, byte[] data) throws Exception {
        // len is always 3. A voice is sent as Base64 data and text as content, and both are
        // URL-encoded for the form body.
        String form = "watchid=" + WATCH + "&groupid=" + groupId + "&type=" + type + "&len=3"
                + (data == null ? "&content=" + URLEncoder.encode(text, "UTF-8")
                : "&data=" + URLEncoder.encode(Base64.getEncoder().encodeToString(data), "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/chat.example/watch/sendmsg").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        // Reading the response completes the request, and the server's JSON must report result
        // 10000.
        assertTrue(read(c.getInputStream()).contains("\"result\":10000"));
    }

    /** The bytes the cloud storage holds under fid. */
    private byte[] storedFile(String fid) throws Exception {
        String token = AppManager.getInstance().getUserModel().getUser().getToken();
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/storage.example/rest/v1/file/" + fid + "?token=" + token);
        // ISO-8859-1 maps each byte to one char and back, so binary content survives the trip
        // through a String unchanged.
        return read(url.openStream()).getBytes("ISO-8859-1");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The loop stops when read returns 0 or -1. With a non-empty buffer, read returns 0 only
        // at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("ISO-8859-1");
    }

    @Test
    public void messagesLoadAndAWatchMessageArrivesByPolling() throws Exception {
        final ChatActivity activity = open(FAMILY);
        waitFor(() -> shownTexts(activity).contains("I am at school now"));
        // The seed gives the family group two messages.
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("Xiaoming's family", activity.getTitle().toString());
        // the watch's FD1 group starts with voice only
        assertEquals(View.GONE, activity.findViewById(R.id.iv_input_text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crb_record).getVisibility());

        watchSends(FAMILY, 2, "Come and get me", null);
        // Thirty seconds of looper time let the polling timer fire and fetch the watch's message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> shownTexts(activity).contains("Come and get me"));
        assertEquals(3, list(activity).getAdapter().getItemCount());
        // Once the message has been shown, the group keeps no unread count.
        assertEquals(0, AppManager.getInstance().getWatchDataStore().getGroupUnreadCount(FAMILY));
    }

    @Test
    public void pollingEndsWhenTheScreenStopsDuringAPoll() throws Exception {
        ActivityController<ChatActivity> chat = start(FAMILY);
        waitFor(() -> shownTexts(chat.get()).contains("I am at school now"));
        // the poll is sent, and the screen stops before its answer is handled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        chat.pause().stop();
        // The sleep gives the reply real time to arrive, and the idle then handles it after the
        // stop.
        TestBackend.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        watchSends(FAMILY, 2, "Nobody is looking", null);
        // Twenty 10 s steps advance 200 s of looper time. A poll still running would have fetched
        // the message well within that.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            TestBackend.sleep(20);
        }
        assertFalse("Nobody is looking".equals(latest(FAMILY).getContent()));
    }

    @Test
    public void aBlankTextIsRefusedAndATextIsSent() throws Exception {
        final ChatActivity activity = open(PARENTS);
        waitFor(() -> shownTexts(activity).contains("I will pick Xiaoming up on Friday"));
        activity.findViewById(R.id.iv_input_text).performClick();
        EditText input = (EditText) activity.findViewById(R.id.et_input_text);
        assertEquals(View.VISIBLE, input.getVisibility());

        // Whitespace only counts as blank. A dialog shows the refusal, and the group keeps just
        // its one seed message.
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.not_support_blank_msg), message.getText().toString());
        assertEquals(1, AppManager.getInstance().getGroupManager().getGroupMessages(PARENTS).size());

        input.setText("See you on Friday");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> shownTexts(activity).contains("See you on Friday"));
        // A successful send empties the input.
        assertEquals("", input.getText().toString());
        ChatMsgInfo sent = latest(PARENTS);
        assertEquals("See you on Friday", sent.getContent());
        // Type 2 is a text message, the same type watchSends uses for text.
        assertEquals(2, sent.getType());
        assertEquals(AppManager.getInstance().getUserModel().getUser().getId(), sent.getSenderId());
    }

    @Test
    public void aRecordedVoiceIsUploadedAndSentWithItsFidAndDuration() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final ChatActivity activity = open(PARENTS);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        View button = activity.findViewById(R.id.crb_record);

        long now = SystemClock.uptimeMillis();
        // Pressing the button starts a recording into a new .amr file in the temp folder. The loop
        // picks it out because it is still empty.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // the microphone is a device: the run gives what it recorded
        File recording = null;
        for (File f : new File(StoragePaths.tempDirPath).listFiles()) {
            if (f.getName().endsWith(".amr") && f.length() == 0) {
                recording = f;
            }
        }
        // These bytes are written into that recording file so the upload can be compared against
        // them.
        byte[] voice = "#!AMR\n three seconds of voice".getBytes("ISO-8859-1");
        FileUtils.writeBytesToFile(voice, recording.getPath());
        // Three seconds of looper time between down and up give the voice message its duration of
        // 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));

        // Type 1 is a voice message.
        waitFor(() -> latest(PARENTS).getType() == 1);
        ChatMsgInfo sent = latest(PARENTS);
        assertEquals(3, sent.getDuration());
        assertEquals(recording.getPath(), sent.getFilePath());
        // A voice message's content is its storage fid, and the bytes stored under that fid must
        // equal the recording.
        assertArrayEquals(voice, storedFile(sent.getContent()));
    }

    @Test
    public void aReceivedVoiceIsDownloadedAndPlayed() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded, and every source reports a 3000 ms duration so
        // that it can be prepared and started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        byte[] voice = "#!AMR\n the watch speaks".getBytes("ISO-8859-1");
        // The watch's voice arrives before the chat opens. It becomes the group's third message
        // and is still marked unread.
        watchSends(FAMILY, 1, null, voice);
        final ChatActivity activity = open(FAMILY);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3 && lastRow(activity) != null);
        assertEquals(View.VISIBLE, lastRow(activity).findViewById(R.id.iv_unread).getVisibility());

        lastRow(activity).findViewById(R.id.ll_audio_msg).performClick();
        // The click downloads the voice first; the message's file path stays empty until the
        // download is done.
        waitFor(() -> !latest(FAMILY).getFilePath().isEmpty());
        String path = latest(FAMILY).getFilePath();
        assertArrayEquals(voice, FileUtils.readFileBytes(path));
        // Playback counts only when a player created in this test has reached STARTED on the
        // downloaded file.
        waitFor(() -> {
            for (ShadowMediaPlayer player : players) {
                if (player.getState() == ShadowMediaPlayer.State.STARTED
                        && player.getDataSource().equals(DataSource.toDataSource(path))) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(View.GONE, lastRow(activity).findViewById(R.id.iv_unread).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureIsSent() throws Exception {
        final ChatActivity activity = open(PARENTS);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        // This file is what the picker returns in the successful pick below.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        FileUtils.writeBytesToFile(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGP4cMIGK2IYWhIABKd9ARQ+R7IAAAAASUVORK5CYII="),
                picked.getPath());

        // a picked file that is no picture is reported, not sent
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.png");
        FileUtils.writeBytesToFile("no picture".getBytes("UTF-8"), broken.getPath());
        // The click starts a pick for a result, and the result is delivered by hand to the Intent
        // that was started.
        activity.findViewById(R.id.iv_input_picture).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        assertEquals(activity.getString(R.string.upload_fail), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.iv_input_picture).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is the standard ACTION_PICK Intent.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Type 3 is a picture message.
        waitFor(() -> latest(PARENTS).getType() == 3);
        ChatMsgInfo sent = latest(PARENTS);
        // The sent picture is kept as a .jpg file, and the server holds exactly its bytes under
        // the fid in the content.
        assertTrue(sent.getFilePath().endsWith(".jpg"));
        assertArrayEquals(FileUtils.readFileBytes(sent.getFilePath()), storedFile(sent.getContent()));
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2 && lastRow(activity) != null
                && lastRow(activity).findViewById(R.id.iv_image_msg).getVisibility() == View.VISIBLE);
    }

    @Test
    public void earlierMessagesComeFromTheLocalStore() throws Exception {
        // Twenty-five watch messages plus the seed's two make 27 in the family group.
        for (int i = 1; i <= 25; i++) {
            watchSends(FAMILY, 2, "Message " + i, null);
        }
        ActivityController<ChatActivity> first = start(FAMILY);
        // 27 messages reach the store in two requests (20, then the 7 of ungetcount)
        waitFor(() -> AppManager.getInstance().getGroupManager().getLatestMsgId(FAMILY) > 0
                && AppManager.getInstance().getWatchDataStore().queryChatMsgsAfter(FAMILY, -1).size() == 27);
        // The first screen is destroyed, then the server is stopped. The second screen can
        // therefore only read from the local store.
        first.pause().stop().destroy();

        TestBackend.stop(server);
        server = null;
        final ChatActivity activity = open(FAMILY);
        // The first page shows 20 of the 27 stored messages.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 20);
        final List<String> inserted = new ArrayList<>();
        list(activity).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart + "+" + itemCount);
            }
        });
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.srl_chat_msg_list);
        // the pull: what SwipeRefreshLayout calls when the user drags the list down
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 27);
        // the whole batch is announced, not one row
        assertEquals(Arrays.asList("0+7"), inserted);
        // Scrolling to the top must show the oldest stored message, one from the seed.
        list(activity).scrollToPosition(0);
        waitFor(() -> shownTexts(activity).contains("Good morning Mom"));
    }
}
