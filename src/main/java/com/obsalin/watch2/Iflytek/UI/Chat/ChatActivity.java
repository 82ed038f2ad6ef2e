/*
 * Shows the chat screen for one group. The group id comes from the launching Intent. Cached
 * messages from the group manager are shown in a RecyclerView, and newer pages are requested from
 * the server. Text is passed straight to sendMessage, while audio recordings and gallery images
 * are first uploaded to CloudStorage and the returned fid is sent as the message content, with a
 * type code of 2 for text, 1 for audio and 3 for image. Four Rx subscriptions, keyed by this
 * activity's toString(), keep the list, token and unread count up to date until onDestroy, and a
 * RefreshTask polls the server every 30 seconds between onResume and onStop.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hbxwatchfeidian.cn.R;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.cloud.storage.HttpResponseListener;
import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.iflytek.util.file.FileUtils;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.storage.StoragePaths;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.util.tools.PermissionDialog;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rx.Subscription;
import rx.functions.Action1;

public class ChatActivity extends BaseActivity {

    /**
     * Read from the "INTENT_KEY_GROUP_ID" extra. It is the key for every group manager lookup and
     * request here, and it is passed on to GroupSetActivity.
     */
    private String groupId;

    /**
     * Cached group looked up by groupId. It is null until the group manager has the group, so
     * every use checks it.
     */
    private GroupInfo groupInfo;

    private ImageView inputTextIcon, inputAudioIcon, inputPictureIcon;
    private EditText inputText;
    private List<ChatMsgInfo> msgList;
    private CloudStorage cloudStorage;
    /**
     * Application key passed to CloudStorage.createCloudStorage in initCloudStorage.
     */
    private String appKey = "YOUR_APP_ID";
    /**
     * Sent as the "token" parameter with every upload. It is set only in checkToken, which reads
     * it from the user model.
     */
    private String token;
    /**
     * Assigned in onCreate before refreshMessages, loadNewerMessages and scrollToBottom use it,
     * since they call its layout manager without a null check.
     */
    private RecyclerView msgRecyclerView;
    private SwipeRefreshLayout refreshLayout;
    private MediaPlayer mediaPlayer;

    private ChatAudioRecordButton audioRecordButton;

    private int[] leftPlayAnimFrames = new int[]{
            R.drawable.chat_msg_play_anim_left_04,
            R.drawable.chat_msg_play_anim_left_01,
            R.drawable.chat_msg_play_anim_left_02,
            R.drawable.chat_msg_play_anim_left_03,
    };

    private int[] rightPlayAnimFrames = new int[]{ //音频播放的动效图
            R.drawable.chat_msg_play_anim_right_04,
            R.drawable.chat_msg_play_anim_right_02,
            R.drawable.chat_msg_play_anim_right_03,
            R.drawable.chat_msg_play_anim_right_01,
    };

    private ChatMsgAdapter chatAdapter;

    /**
     * Overlay that shows a tapped chat image over the whole window. While it is VISIBLE, the
     * layout listener and scrollToBottomIfAtEnd skip their scrolling, and onBackPressed closes it
     * instead of leaving the screen.
     */
    private ImageView fullScreenImage;

    /**
     * Created during field initialisation, so it posts to the thread that builds the activity. The
     * periodic refreshTask runs there.
     */
    private Handler handler = new Handler();

    /**
     * Kept in a single field so that handler.removeCallbacks in cancelRefresh can find the exact
     * Runnable that was posted.
     */
    private RefreshTask refreshTask = new RefreshTask();

    /**
     * One dialog shared by every request and upload on this screen. LoadingDialogs.showLoading
     * receives the current value and its result is stored back, and whichever callback finishes
     * first dismisses it.
     */
    private LoadingDialog progressDialog;

    /**
     * Height of the message list from the first global layout pass taken while no full-screen
     * image is shown. It stays 0 until then.
     */
    private int initialListHeight = 0;

    /**
     * Decided once in onCreate. It selects the big record button layout and hides the text and
     * picture input icons.
     */
    private boolean useBigLayout = false;

    /**
     * Order matters here. The record button layout must be chosen before setContentView, the views
     * must exist before the first loadMessages, and cloudStorage must exist before the adapter is
     * built with it. The subscriptions are registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        groupInfo = AppManager.getInstance().getGroupManager().getGroupInfo(groupId);
        // With no cached group, or no member list, the loop is skipped and the small layout is
        // kept.
        if (groupInfo != null && groupInfo.getGroupMemberInfoList() != null) {
            for (GroupMemberInfo groupMemberInfo : groupInfo.getGroupMemberInfoList()) {
                // Stops at the first member whose type is 1 and whose product type is not "FD3".
                // That one member is enough to switch the whole screen to the big layout.
                if (groupMemberInfo.getType() == 1) {
                    if (!groupMemberInfo.getProductType().equals("FD3")) {
                        useBigLayout = true;
                        break;
                    }
                }
            }
        }

        // setLayoutResourcesId is a static setter, so it is called before setContentView inflates
        // the crb_record button from chat_activity.
        if (useBigLayout) {
            ChatAudioRecordButton.setLayoutResourcesId(R.layout.chat_record_button_layout_big);
        } else {
            ChatAudioRecordButton.setLayoutResourcesId(R.layout.chat_record_button_layout_small);
        }

        setContentView(R.layout.chat_activity);

        initViews();

        // Asks the server for 20 messages anchored at the newest cached id, and shows the loading
        // dialog while the request runs.
        long endMsgId = AppManager.getInstance().getGroupManager().getLatestMsgId(groupId);
        loadMessages(endMsgId, 20, true);

        mediaPlayer = new MediaPlayer();

        // Must run before the adapter is constructed below, because the adapter receives
        // cloudStorage as a constructor argument.
        initCloudStorage();

        msgRecyclerView = (RecyclerView) findViewById(R.id.rv_chat_msg_list);
        if (msgRecyclerView != null) {
            LinearLayoutManager linearLayout = new LinearLayoutManager(this);
            msgRecyclerView.setLayoutManager(linearLayout);
            msgRecyclerView.setHasFixedSize(false);
            // No move duration and no change animations, so items do not slide or cross-fade when
            // the whole data set is replaced by notifyDataSetChanged.
            msgRecyclerView.getItemAnimator().setMoveDuration(0);
            ((SimpleItemAnimator) msgRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            // Keeps the newest messages in view when the list height changes. Example: the first
            // pass stores 1200 as initialListHeight. When the keyboard shrinks the list to 700,
            // lastHeight 1200 is greater than 700, so it scrolls. Growing back to 1200 does not
            // scroll, because 700 is neither greater than 1200 nor greater than the initial
            // height. On the very first pass lastHeight is still 0, so nothing scrolls.
            msgRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private int lastHeight;

                @Override
                public void onGlobalLayout() {
                    // Skipped while the full-screen image is up, because the fullscreen window
                    // flags resize the list. Those heights would otherwise trigger scrolls and
                    // could be captured as the initial height.
                    if (fullScreenImage.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    int currentHeight = msgRecyclerView.getHeight();
                    if (initialListHeight == 0) {
                        initialListHeight = currentHeight;
                    }

                    if (lastHeight > currentHeight
                            || (initialListHeight > 0
                            && lastHeight > initialListHeight)) {
                        scrollToBottom();
                    }

                    lastHeight = currentHeight;
                }
            });
            // Glide loads are paused while the list is dragged or settling and resumed once it is
            // idle, so image decoding does not compete with scrolling.
            msgRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // isDestroyed only exists from API 17. Glide.with rejects a destroyed
                    // activity, so late scroll events after destruction return early.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (isDestroyed()) {
                            return;
                        }
                    }

                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            Log.d("scrolling", "resume 0");
                            Glide.with(ChatActivity.this).resumeRequests();

                            break;

                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            Log.d("scrolling", "pause 1");
                            Glide.with(ChatActivity.this).pauseRequests();

                            break;

                        case RecyclerView.SCROLL_STATE_SETTLING:
                            Log.d("scrolling", "pause 2");
                            Glide.with(ChatActivity.this).pauseRequests();

                            break;
                    }
                }
            });

            chatAdapter = new ChatMsgAdapter(this, msgList, cloudStorage);
            // Stable ids let RecyclerView keep each message's view across the frequent
            // notifyDataSetChanged calls instead of rebinding every row.
            chatAdapter.setHasStableIds(true);
            // Hides the keyboard before showing the image so the window does not resize under the
            // overlay. The fullscreen flags set here are cleared again by the overlay's click
            // listener and by onBackPressed.
            chatAdapter.setOnImageClickListener(new ChatMsgAdapter.OnImageClickListener() {
                @Override
                public void onImageClick(Bitmap bitmap) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    fullScreenImage.setImageBitmap(bitmap);
                    fullScreenImage.setVisibility(View.VISIBLE);

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            });
            msgRecyclerView.setAdapter(chatAdapter);
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_chat_msg_list);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_line_1));
        // With messages present, older ones are read from the local cache and the spinner is
        // stopped after a fixed 1000 ms. With an empty list, the server is asked for the latest
        // 20, and the spinner is stopped in the loadMessages callback.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (msgList != null && !msgList.isEmpty()) {
                    loadPreviousMessages();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    }, 1000);
                } else {
                    long endMsgId = AppManager.getInstance().getGroupManager().getLatestMsgId(groupId);
                    loadMessages(endMsgId, 20, false);
                }
            }
        });

        // First fill of msgList from the group manager's cache. It runs after the adapter exists
        // because it hands the list to chatAdapter.
        refreshMessages();

        audioRecordButton = (ChatAudioRecordButton) findViewById(R.id.crb_record);
        // Failures are all routed to dialogs. A missing or zero-length recording shows the
        // permission hint, and an empty path shows a plain failure message.
        audioRecordButton.setAudioRecordListener(new ChatAudioRecordButton.AudioRecordListener() {
            @Override
            public void onRecordFailed() {
                String hint = String.format(getString(R.string.record_no_permission_hint),
                        getString(R.string.app_name));
                new AlertDialogBuilder(ChatActivity.this)
                        .setTitle(R.string.record_fail)
                        .setMessage(hint)
                        .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

            @Override
            public void onRecordFinished(float time, String filePath) {
                if (!TextUtils.isEmpty(filePath)) {
                    // The listener reports a file name relative to StoragePaths.tempDirPath. The
                    // same relative name is later sent as the upload's fileName and as the
                    // message's fileName.
                    File audioFile = new File(StoragePaths.tempDirPath + filePath);
                    if (audioFile.exists()) {
                        if (audioFile.length() == 0) {
                            onRecordFailed();
                        } else {
                            uploadAudio(time, filePath);
                        }
                    } else {
                        onRecordFailed();
                    }
                } else {
                    new AlertDialogBuilder(ChatActivity.this)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.record_fail)
                            .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onPermissionRequired() {
                // Runtime permissions exist only from API 23. On older versions the method does
                // nothing here.
                if (Build.VERSION.SDK_INT >= 23) {
                    // If the user has already refused once, the hint dialog is shown first, and
                    // its button then asks again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ChatActivity.this,
                            Manifest.permission.RECORD_AUDIO)) {
                        new AlertDialogBuilder(ChatActivity.this)
                                .setTitle(R.string.hint)
                                .setMessage(R.string.tour_permission_hint)
                                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestRecordPermission();

                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        requestRecordPermission();
                    }
                }
            }
        });
        // Stops whatever clip the adapter is playing as soon as the record button gains focus.
        audioRecordButton.setOnFocusChangeListener(new ChatAudioRecordButton.FocusChangeListener() {
            @Override
            public void onFocusChange(boolean isOnFocus) {
                if (isOnFocus) {
                    //语音录制按钮获取焦点
                    chatAdapter.stopAudio();
                }
            }
        });

        // Every subscription is stored under this activity's toString(), so
        // SubscriptionManager.removeAll in onDestroy drops exactly these four and no others.
        Subscription groupSubscription = AppManager.getInstance().getGroupManager().groupUpdates.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                loadNewerMessages();
            }
        });
        SubscriptionManager.add(this.toString(), groupSubscription);

        // The token field is only refreshed by checkToken, so each userChanges event re-reads it
        // and fetches a new one when it is empty.
        Subscription tokenSubscription = AppManager.getInstance().getUserModel().userChanges.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                checkToken();
            }
        });
        SubscriptionManager.add(this.toString(), tokenSubscription);

        // On any network status update, reloads the latest 20 messages from the server without a
        // loading dialog.
        Subscription statusSubscription = AppManager.getInstance().getNetworkManager().updates.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                long endMsgId = AppManager.getInstance().getGroupManager().getLatestMsgId(groupId);
                loadMessages(endMsgId, 20, false);
            }
        });
        SubscriptionManager.add(this.toString(), statusSubscription);

        // A message update replaces the whole list from the cache, whereas groupUpdates only
        // appends messages newer than the last one shown.
        Subscription messageSubscription = AppManager.getInstance().getGroupManager().messageUpdates.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshMessages();
            }
        });
        SubscriptionManager.add(this.toString(), messageSubscription);

        // Requests a token even when checkToken in initCloudStorage already found one or started a
        // fetch. Its callback does not store the result, and the field is refreshed through
        // checkToken.
        fetchToken();
    }

    @Override
    protected void onDestroy() {
        // The subscriptions are removed before super.onDestroy, so no event can reach this
        // activity after it is torn down.
        SubscriptionManager.removeAll(this.toString());
        mediaPlayer.release();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 203 is the request code used by requestRecordPermission. Only the first result is
        // checked, because only RECORD_AUDIO is requested.
        if (requestCode == 203) {
            // An empty grantResults array, which happens when the request is interrupted, shows
            // nothing. Both dialog buttons only log.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                PermissionDialog.show(this, "录音", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the cached group on every return to the screen, so the toolbar title can change
        // once a fetch started earlier has filled the cache.
        loadGroupInfo();
        scheduleRefresh();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Polling and playback stop whenever the screen is no longer visible. A poll already in
        // flight will not reschedule, because RefreshTask checks for STARTED.
        stopPlayingAudio();
        cancelRefresh();
    }

    private void initViews() {
        ImageView backImg = (ImageView) findViewById(R.id.iv_toolbar_back);
        // Both toolbar touch listeners return false, so the touch is not consumed and the view's
        // normal click handling still runs after the keyboard is hidden.
        backImg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                return false;
            }
        });

        ImageView groupSetImg = (ImageView) findViewById(R.id.iv_group_set);
        groupSetImg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                return false;
            }
        });

        // The toolbar title is set before the input views are looked up. The touch listeners above
        // read inputText only when touched, which is after it has been assigned.
        loadGroupInfo();

        inputTextIcon = (ImageView) findViewById(R.id.iv_input_text);
        inputAudioIcon = (ImageView) findViewById(R.id.iv_input_audio);
        inputPictureIcon = (ImageView) findViewById(R.id.iv_input_picture);

        inputText = (EditText) findViewById(R.id.et_input_text);
        // Unlimited lines without horizontal scrolling make long messages wrap and grow the field,
        // instead of scrolling on one line.
        inputText.setMaxLines(Integer.MAX_VALUE);
        inputText.setHorizontallyScrolling(false);
        // Every editor action is consumed by returning true, but only IME_ACTION_SEND does
        // anything. The field is cleared only when sendMessage succeeds.
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEND:  //发送键的处理
                        String message = inputText.getText().toString();
                        // An empty field is ignored silently. A field holding only whitespace gets
                        // the blank-message dialog instead of being sent.
                        if (TextUtils.isEmpty(message)) {
                            break;
                        }

                        if (!TextUtils.isEmpty(message.trim())) {
                            // Sent as type 2, with the text length in the musicLen slot and an
                            // empty file name.
                            sendMessage(message, message.length(), 2, "");
                        } else {
                            new AlertDialogBuilder(ChatActivity.this)
                                    .setTitle(R.string.hint)
                                    .setMessage(R.string.not_support_blank_msg)
                                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }

                        break;
                }
                return true;
            }
        });

        fullScreenImage = (ImageView) findViewById(R.id.iv_image_full_screen);
        fullScreenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                fullScreenImage.setVisibility(View.GONE);
            }
        });

        // The big layout leaves only the audio input, so both the text and picture icons are
        // hidden.
        if (useBigLayout) {
            inputTextIcon.setVisibility(View.GONE);
            inputPictureIcon.setVisibility(View.GONE);
        } else {
            inputTextIcon.setVisibility(View.VISIBLE);
            inputPictureIcon.setVisibility(View.VISIBLE);
        }
    }

    private void initCloudStorage() {
        cloudStorage = CloudStorage.createCloudStorage(this, appKey);  //云盘初始化
        // checkToken runs as soon as the storage object exists, so a missing token is requested
        // before any upload can be started.
        checkToken();
        cloudStorage.setIsTestUrl(false);
        cloudStorage.setDownloadPath(StoragePaths.tempDirPath); //设置临时下载地址
        cloudStorage.setUploadPath(StoragePaths.tempDirPath);   //设置临时上传地址
    }

    private void stopPlayingAudio() {
        chatAdapter.stopAudio();
    }

    /**
     * Reads the current user's token from the user model. Only an empty or null value triggers
     * fetchToken.
     */
    private void checkToken() {
        token = AppManager.getInstance().getUserModel().getUser().getToken();
        if (TextUtils.isEmpty(token)) {
            fetchToken();
        }
    }

    /**
     * Falls back to the generic title when the group is not cached. fetchGroupInfo's callback does
     * not call back here, so the real name appears on the next loadGroupInfo, such as the next
     * onResume.
     */
    private void loadGroupInfo() {
        groupInfo = AppManager.getInstance().getGroupManager().getGroupInfo(groupId);
        if (groupInfo != null) {
            setToolbarTitle(groupInfo.getName());
        } else {
            setToolbarTitle(R.string.wechat);
            fetchGroupInfo();
        }
    }

    private void scheduleRefresh() {
        // Cancels first so that repeated onResume calls and a poll's completion leave a single
        // pending run.
        cancelRefresh();

        // The delay is 30 * 1000 ms, which is 30 seconds.
        handler.postDelayed(refreshTask, 30 * 1000);
    }

    private void cancelRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * The at-end check is taken before the data is replaced, because afterwards getItemCount would
     * already reflect the new list. With 20 items and item 19 visible it scrolls. An empty adapter
     * gives -1 == -1 and also sets the flag, but scrollToBottom ignores an empty list.
     */
    private void refreshMessages() {
        boolean needToScroll = false;
        LinearLayoutManager linearLayout = (LinearLayoutManager) msgRecyclerView.getLayoutManager();
        if (linearLayout.findLastVisibleItemPosition() == chatAdapter.getItemCount() - 1) {
            needToScroll = true;
        }

        msgList = AppManager.getInstance().getGroupManager().getGroupMessages(groupId);
        chatAdapter.setMessages(msgList);
        chatAdapter.notifyDataSetChanged();

        if (needToScroll) {
            scrollToBottom();
        }
    }

    /**
     * Anchors on the id of the oldest shown message. -1 is used only when msgList is empty, which
     * onRefresh never passes here.
     */
    private void loadPreviousMessages() {
        long startMsgId = -1;
        if (msgList != null && msgList.size() > 0) {
            ChatMsgInfo chatMsgInfo = msgList.get(0);
            startMsgId = chatMsgInfo.getMsgId();
        }

        List<ChatMsgInfo> newMsgList = AppManager.getInstance().getGroupManager().getMessagesBefore(groupId, startMsgId);
        if (newMsgList != null && newMsgList.size() > 0) {
            // Inserts the older batch at the top, then places the last inserted item at the top of
            // the screen. With 15 older messages, item 14 is placed at the top, so the message
            // that was first before the load sits just below it.
            chatAdapter.insertMessages(newMsgList, 0);

            LinearLayoutManager linearLayout = (LinearLayoutManager) msgRecyclerView.getLayoutManager();
            linearLayout.scrollToPositionWithOffset(newMsgList.size() - 1, 0);
        }
    }

    /**
     * Same at-end check as refreshMessages, but it appends only cached messages newer than the
     * last shown id, and scrolls only if something was appended.
     */
    private void loadNewerMessages() {
        boolean needToScroll = false;
        LinearLayoutManager linearLayout = (LinearLayoutManager) msgRecyclerView.getLayoutManager();
        if (linearLayout.findLastVisibleItemPosition() == chatAdapter.getItemCount() - 1) {
            needToScroll = true;
        }

        long startMsgId = -1;
        if (msgList != null && msgList.size() > 0) {
            ChatMsgInfo chatMsgInfo = msgList.get(msgList.size() - 1);
            startMsgId = chatMsgInfo.getMsgId();
        }

        List<ChatMsgInfo> newMsgList = AppManager.getInstance().getGroupManager().getMessagesAfter(groupId, startMsgId);
        if (newMsgList != null && newMsgList.size() > 0) {
            chatAdapter.appendMessages(newMsgList);

            if (needToScroll) {
                scrollToBottom();
            }
        }
    }

    private void scrollToBottom() {
        // Guards against scrolling to position -1 on an empty list.
        if (chatAdapter.getItemCount() > 0) {
            msgRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * Public counterpart of the at-end scroll. It does nothing while the full-screen image covers
     * the list.
     */
    public void scrollToBottomIfAtEnd() {
        if (fullScreenImage.getVisibility() != View.VISIBLE) {
            LinearLayoutManager linearLayout = (LinearLayoutManager) msgRecyclerView.getLayoutManager();
            if (linearLayout.findLastVisibleItemPosition() == chatAdapter.getItemCount() - 1) {
                if (chatAdapter.getItemCount() > 0) {
                    msgRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
            }
        }
    }

    private void requestRecordPermission() {
        String[] reqPermissions = new String[]{
                Manifest.permission.RECORD_AUDIO,
        };
        // 203 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, reqPermissions, 203);
    }

    /**
     * The callback runs on every state change of the request. Getting shows the dialog when
     * showLoading is set, and a finished request dismisses it and stops the pull-to-refresh
     * spinner.
     */
    private void loadMessages(long endMsgId, int count, boolean showLoading) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (apiRequest.state == OurRequest.ResRequestState.Getting) {
                    if (showLoading) {
                        progressDialog = LoadingDialogs.showLoading(ChatActivity.this, progressDialog);
                    }
                } else if (apiRequest.isFinished()) {
                    if (showLoading) {
                        LoadingDialogs.dismissLoading(progressDialog);
                    }
                    refreshLayout.setRefreshing(false);

                    // 10000 is the only result code handled as success here. Any other code shows
                    // a toast that includes the code.
                    if (apiRequest.resultCode == 10000) {
                        if (apiRequest.extras != null) {
                            // The server's "ungetcount" reports messages still not fetched. For
                            // example, 35 leads to a second request for 35 messages from the new
                            // latest id, and this repeats until the count is 0.
                            int unGetMsgCount = (int) apiRequest.extras.get("ungetcount");
                            if (unGetMsgCount > 0) {
                                long endMsgId = AppManager.getInstance().getGroupManager().getLatestMsgId(groupId);
                                loadMessages(endMsgId, unGetMsgCount, true);
                            }
                        }

                        // Unread counts for the group are cleared after every successful page,
                        // including each follow-up page.
                        AppManager.getInstance().getNetworkManager().clearUnread(groupId);
                    } else {
                        ToastUtils.showToast(ChatActivity.this, R.string.get_msg_fail, apiRequest.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGroupManager().requestMessages(ChatActivity.this, apiRequest, groupId, endMsgId, count);
    }

    /**
     * Refreshes all groups through the group manager. The result is only picked up when
     * loadGroupInfo next reads the cache.
     */
    private void fetchGroupInfo() {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (apiRequest.state == OurRequest.ResRequestState.Getting) {
                } else if (apiRequest.isFinished()) {
                    LoadingDialogs.dismissLoading(progressDialog);
                    if (apiRequest.resultCode == 10000) {
                    }
                }
            }
        });
        AppManager.getInstance().getGroupManager().refreshGroups(apiRequest);
    }

    /**
     * Shows the shared dialog while the token request runs. The token itself is read later by
     * checkToken.
     */
    private void fetchToken() {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (apiRequest.state == OurRequest.ResRequestState.Getting) {
                    progressDialog = LoadingDialogs.showLoading(ChatActivity.this, progressDialog);
                } else if (apiRequest.isFinished()) {
                    LoadingDialogs.dismissLoading(progressDialog);
                    if (apiRequest.resultCode == 10000) {
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().requestToken(apiRequest);
    }

    /**
     * 上传语音
     */
    private void uploadAudio(final float time, final String filePath) { //上传音频
        // fileName is the recording's name inside tempDirPath, which initCloudStorage set as the
        // upload path.
        Map<String, String> params = new HashMap<>(); //上传时携带的参数
        params.put("fileName", filePath);
        params.put("token", token);
        params.put("fmt", "amr");
        params.put("uid", "test");

        progressDialog = LoadingDialogs.showLoading(ChatActivity.this, progressDialog);
        cloudStorage.uploadSmallFile(params, new HttpResponseListener() {
            @Override
            public void onSuccess(long reqId, ResponseParameters response) {
                LoadingDialogs.dismissLoading(progressDialog);

                String fid = response.getFid(); //获取音频的fid
                // The fid becomes the message content, sent as type 1. The duration is truncated
                // to an int, so 3.8 becomes 3.
                sendMessage(fid, (int) time, 1, filePath);
            }

            @Override
            public void onFailed(long reqId, int errorType) {
                LoadingDialogs.dismissLoading(progressDialog);
                String message = getString(R.string.upload_fail) + "[" + String.valueOf(errorType) + "]";
                new AlertDialogBuilder(ChatActivity.this)
                        .setTitle(R.string.hint)
                        .setMessage(message)
                        .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

    }

    /**
     * musicLen carries a different number per type: the text length for type 2, the recording time
     * for type 1, and the file size in KB for type 3. fileName is empty for text.
     */
    private void sendMessage(String content, final int musicLen, final int type, final String fileName) {  //发送消息
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (apiRequest.state == OurRequest.ResRequestState.Getting) {
                    progressDialog = LoadingDialogs.showLoading(ChatActivity.this, progressDialog);
                } else if (apiRequest.isFinished()) {
                    LoadingDialogs.dismissLoading(progressDialog);
                    if (apiRequest.resultCode == 10000) {
                        scrollToBottom();
                        // Only text messages clear the input field. Audio and images leave it
                        // untouched.
                        if (type == 2) {
                            inputText.setText("");
                        }
                    } else {
                        ToastUtils.showToast(ChatActivity.this, R.string.send_msg_fail, apiRequest.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGroupManager().sendMsg(ChatActivity.this, apiRequest, groupId, content, type, musicLen, fileName);
    }

    /**
     * 上传图片
     */
    private void uploadImage(final String fileName, int size) {
        // fileName is the UUID name written into tempDirPath by onActivityResult, and size is that
        // file's length in KB.
        Map<String, String> params = new HashMap<>();
        params.put("fileName", fileName);
        params.put("token", token);
        params.put("fmt", "jpg");
        params.put("uid", "test");

        progressDialog = LoadingDialogs.showLoading(ChatActivity.this, progressDialog);
        cloudStorage.uploadSmallFile(params, new HttpResponseListener() {
            @Override
            public void onSuccess(long reqId, ResponseParameters response) {  //正确回调
                LoadingDialogs.dismissLoading(progressDialog);

                String fid = response.getFid();
                // The image fid becomes the message content, sent as type 3 with the KB size.
                sendMessage(fid, size, 3, fileName);
            }

            @Override
            public void onFailed(long reqId, int errorType) {  //错误回调
                LoadingDialogs.dismissLoading(progressDialog);

                String message = getString(R.string.upload_fail) + "[" + String.valueOf(errorType) + "]";
                new AlertDialogBuilder(ChatActivity.this)
                        .setTitle(R.string.hint)
                        .setMessage(message)
                        .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Reads only the image bounds, without decoding pixels, and picks a BitmapFactory sample size
     * from the long side and the aspect ratio. Odd dimensions are rounded up to even first.
     */
    private int calculateSampleSize(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(filePath, options);
        int inSampleSize = 1;  //压缩比例
        int width = options.outWidth;
        int height = options.outHeight;
        if (width % 2 == 1) {
            width++;
        }
        if (height % 2 == 1) {
            height++;
        }
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        float scale = ((float) shortSide / longSide);
        // Example: 4000x3000 gives a scale of 0.75 and a long side of 4000, which lies in [1664,
        // 4990), so the result is 2. A long side of exactly 4990 matches neither range and reaches
        // the last branch, which gives 4990 / 1280 = 3.
        if (scale <= 1 && scale > 0.5625) {//宽高比在1到16/9之间
            if (longSide < 1664) {
                inSampleSize = 1;
            } else if (longSide >= 1664 && longSide < 4990) {
                inSampleSize = 2;
            } else if (longSide > 4990 && longSide < 10240) {
                inSampleSize = 4;
            } else {
                inSampleSize = longSide / 1280 == 0 ? 1 : longSide / 1280;
            }
        } else if (scale <= 0.5625 && scale > 0.5) {//宽高比在16/9到2/1之间
            // Example: 1080x1920 gives a scale of exactly 0.5625, which lands here with 1920 /
            // 1280 = 1.
            inSampleSize = longSide / 1280 == 0 ? 1 : longSide / 1280;
        } else {
            // Example: 2000x8000 gives a scale of 0.25. Then 1280 / 0.25 = 5120, and 8000 / 5120 =
            // 1.5625, which rounds up to 2.
            inSampleSize = (int) Math.ceil(longSide / (1280.0 / scale));//宽高比不小于2/1
        }
        return inSampleSize;
    }

    /**
     * Switches to voice input by swapping the visible icon and input view, and hides the keyboard
     * that the text field may have opened.
     */
    public void onClickIvInputAudio(View view) {
        inputTextIcon.setVisibility(View.VISIBLE);
        inputAudioIcon.setVisibility(View.GONE);

        audioRecordButton.setVisibility(View.VISIBLE);
        inputText.setVisibility(View.GONE);

        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The inverse of onClickIvInputAudio. It also focuses the text field and shows the keyboard.
     */
    public void onClickIvInputText(View view) {
        inputTextIcon.setVisibility(View.GONE);
        inputAudioIcon.setVisibility(View.VISIBLE);

        audioRecordButton.setVisibility(View.GONE);
        inputText.setVisibility(View.VISIBLE);
        inputText.requestFocus();

        //显示软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onClickIvInputImage(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // 16 is the request code handled in onActivityResult. The catch covers devices with no
            // app that can pick images.
            startActivityForResult(intent, 16);
        } catch (Exception e) {
            Toast.makeText(this, "打开相册失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickIvGroupSet(View view) {
        Intent intent = new Intent(this, GroupSetActivity.class);
        intent.putExtra("INTENT_KEY_GROUP_ID", groupId);
        startActivity(intent);
    }

    /**
     * Only RESULT_OK results are handled. A cancelled pick does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 16: {
                    Uri uri = data.getData();
                    String imagePath = FileUtils.getPathFromUri(this, uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at the computed sample size. A null bitmap, such as an unreadable
                    // file, shows a toast and stops.
                    options.inSampleSize = calculateSampleSize(imagePath);
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                    if (bitmap == null) {
                        Toast.makeText(this, R.string.upload_fail, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    ByteArrayOutputStream pictureStream = new ByteArrayOutputStream();
                    // The first JPEG pass at quality 100 is only used to measure the size that
                    // decides the final quality.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, pictureStream);
                    int baseKB = 100 * 1024 * 1024;
                    int size = pictureStream.toByteArray().length;
                    // Example: baseKB is 104,857,600. A 2,000,000-byte first pass gives 52, and
                    // 500,000 bytes gives 209, which is clamped to 60. The quality therefore stays
                    // at 60 unless the first pass exceeds about 1.75 MB.
                    int per = baseKB / size;
                    if (per < 1) {
                        per = 1;
                    } else if (per > 60) {
                        per = 60;
                    }

                    pictureStream.reset();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, per, pictureStream);
                    // The bitmap is recycled once the second compression has written its bytes,
                    // because only the stream is used after this point.
                    bitmap.recycle();

                    try {
                        // A random UUID name avoids clashes between picks. Any leftover file with
                        // that name is deleted before writing.
                        String fileName = UUID.randomUUID().toString() + ".jpg";
                        final String targetFilePath = StoragePaths.tempDirPath + fileName;
                        File targetDir = new File(StoragePaths.tempDirPath);
                        if (!targetDir.exists()) {
                            targetDir.mkdirs();
                        }

                        File targetFile = new File(targetFilePath);
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }

                        try (FileOutputStream fileStream = new FileOutputStream(targetFile)) {
                            fileStream.write(pictureStream.toByteArray());
                            fileStream.flush();
                        }
                        pictureStream.close();

                        // Size in whole KB; for example, 150,000 bytes gives 146.
                        int fileSize = (int) targetFile.length() / 1024;
                        uploadImage(fileName, fileSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                        String message = getString(R.string.upload_fail);
                        new AlertDialogBuilder(this)
                                .setTitle(R.string.hint)
                                .setMessage(message)
                                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }

                break;
            }
        }
    }

    /**
     * While the full-screen image is shown, Back only closes it and restores the window flags, so
     * a second press is needed to leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (fullScreenImage.getVisibility() == View.VISIBLE) {
            fullScreenImage.setVisibility(View.GONE);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Polls the server every 30 seconds. The next run is posted only after the current request
     * completes, and only while the screen is started, so this task never has two requests of its
     * own in flight and stops with the screen.
     */
    private class RefreshTask implements Runnable {
        /**
         * Reads the newest cached id on every run, so each poll is anchored on the latest message
         * rather than the one from when the task was created.
         */
        @Override
        public void run() {
            long endMsgId = AppManager.getInstance().getGroupManager().getLatestMsgId(groupId);
            ApiRequest apiRequest = new ApiRequest();
            apiRequest.callbacks.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    // The Getting state is ignored, so polls never show the loading dialog.
                    if (apiRequest.state == OurRequest.ResRequestState.Getting) {
                    } else if (apiRequest.isFinished() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        scheduleRefresh();
                    }
                }
            });
            AppManager.getInstance().getGroupManager().requestMessages(ChatActivity.this, apiRequest, groupId, endMsgId, 20);
        }
    }
}
