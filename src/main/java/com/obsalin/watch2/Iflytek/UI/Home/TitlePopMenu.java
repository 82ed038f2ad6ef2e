/*
 * A drop-down dialog that lists watches through TitleAdapter and places its window just below an
 * anchor view. Picking a watch makes it the current watch, and picking the entry that carries no
 * WatchInfo opens the camera capture screen once camera permission allows it. showAt() stores the
 * anchor, width mode and arrow flag. onCreateView() then sizes and places the window from the
 * measured content and the anchor. The window's top offset is saved in instance state, because a
 * re-created dialog has no anchor and reuses that offset.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.dialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.UI.WatchManager.CaptureActivity;

public class TitlePopMenu extends DialogFragment {
    private static final String SAVED_KEY_TOP = "SAVED_KEY_TOP";
    /**
     * Screen y of the window's top edge, in pixels. It is derived from the anchor when one is set,
     * and otherwise restored from saved state, or 0 if nothing was saved.
     */
    private int top;

    private View anchorView;
    /**
     * 10000 sizes the window width to the measured content, and 10001 sizes it to the anchor's
     * width. Any other value leaves the width from the style.
     */
    private int widthMode;
    private boolean showArrow = true;

    /**
     * Converts a dimension resource to pixels, dropping the fraction.
     */
    private int dimenToPx(int dimenId) {
        return (int) getActivity().getResources().getDimension(dimenId);
    }

    public static TitlePopMenu newInstance() {
        return new TitlePopMenu();
    }

    /**
     * Precondition: the host activity must be MainActivity, or the cast throws. On API 23 and up,
     * the camera permission is checked at runtime. If it is missing, MainActivity requests it,
     * after a rationale dialog when the system asks for one. Below API 23, the permission is
     * granted at install, so the capture screen opens at once.
     */
    private void startCapture() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkPermission = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA);
            if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivity(intent);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA)) {
                    new AlertDialogBuilder(getActivity())
                            .setTitle(R.string.hint)
                            .setMessage(R.string.tour_permission_hint)
                            .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mainActivity.requestCameraPermission();  //申请权限
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    mainActivity.requestCameraPermission(); //申请权限
                }
            }
        } else {
            //Android6.0以下
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Sizes the width to the content and shows the arrow.
     */
    public void showAnchored(FragmentManager manager, String tag, View anchorView) {
        showAt(manager, tag, anchorView, 10000, true);
    }

    public void showAt(FragmentManager manager, String tag, View anchorView,
                       int widthMode, boolean showArrow) {
        // show() only commits the fragment transaction, which runs later. So the fields set below
        // are already in place when onCreateView reads them.
        super.show(manager, tag);
        this.anchorView = anchorView;
        this.widthMode = widthMode;
        this.showArrow = showArrow;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.popup_menu_style);

        Log.d("TitlePopMenu", "onCreate");
        // Only top survives re-creation; anchorView comes back null.
        if (savedInstanceState != null) {
            top = savedInstanceState.getInt(SAVED_KEY_TOP);
            Log.d("TitlePopMenu", "onCreate " + top);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_menu, container, false);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_pop_menu);
        ImageView ivArrow = (ImageView) view.findViewById(R.id.iv_pop_menu_arrow);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_pop_menu);
        if (!showArrow) {
            ivArrow.setVisibility(View.GONE);
        }
        // The dialog is dismissed before acting. A null WatchInfo marks the entry that starts
        // capture rather than a watch.
        TitleAdapter.OnItemSelectListener l = new TitleAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelect(WatchInfo watchInfo) {
                dismiss();
                if (watchInfo == null) {
                    startCapture();
                } else {
                    AppManager.getInstance().getWatchManager().setCurrentWatchId(watchInfo.getId());
                }
            }
        };
        TitleAdapter mAdapter = new TitleAdapter(getActivity(), l);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setupWith(recyclerView, getResources().getDimensionPixelOffset(R.dimen.radius_pop_view_2));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(mAdapter);

        // Measures the content before layout, so the window can be sized from it.
        linearLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int viewHeight = linearLayout.getMeasuredHeight();
        int viewWidth = linearLayout.getMeasuredWidth();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int maxHeight = dimenToPx(R.dimen.size_310);
        // The height is capped. For example, content measuring 500 px with a 400 px cap gives a
        // 400 px window, while 200 px content keeps 200 px.
        if (viewHeight > maxHeight) {
            layoutParams.height = maxHeight;
        } else {
            layoutParams.height = viewHeight;
        }
        if (widthMode == 10000) {
            layoutParams.width = viewWidth;
        }
        Log.d("TitlePopMenu", "onCreateView");
        if (anchorView != null) {
            Log.d("TitlePopMenu", "anchor != null");
            int[] anchorLocationInScreen = new int[2];
            anchorView.getLocationOnScreen(anchorLocationInScreen);
            // The window opens flush under the anchor. For example, an anchor at screen y 80 with
            // height 56 gives top = 136.
            top = anchorLocationInScreen[1] + anchorView.getHeight();
            layoutParams.y = top;
            if (widthMode == 10001) {
                layoutParams.width = anchorView.getWidth();
            }
        } else {
            // A re-created dialog falls back to the restored top.
            layoutParams.y = top;
            Log.d("TitlePopMenu", "anchor == null " + top);
        }
        window.setAttributes(layoutParams);
        // With TOP gravity, layoutParams.y is an offset from the screen's top edge, which is what
        // top holds.
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TitlePopMenu", "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the computed offset so a re-created dialog opens at the same height.
        outState.putInt(SAVED_KEY_TOP, top);
        super.onSaveInstanceState(outState);
        Log.d("TitlePopMenu", "onSaveInstanceState " + top);
    }
}
