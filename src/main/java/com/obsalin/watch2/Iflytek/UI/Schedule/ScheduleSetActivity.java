/*
 * Fills a form from the ScheduleInfo passed in the intent. On save it validates the input, builds
 * an edited copy and sends it to the schedule model through an ApiRequest. The schedule's time is
 * kept in seconds and split into a date field and a time field for editing. Saving joins the two
 * fields and parses them together. The week boxes map day numbers 1 to 7 onto the type and the
 * week-day list of the saved copy.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Edits the schedule passed as INTENT_KEY_SCHEDULE_INFO: its date, time, repeat days and content,
 * then saves it through the schedule model. Id "-1" saves a new one. Checked days make it repeat
 * weekly; none makes it once. The screen closes once the save is accepted.
 */
public class ScheduleSetActivity extends BaseActivity {
    /**
     * DATE_FORMAT and TIME_FORMAT split one stored time for display. DATE_TIME_FORMAT parses the
     * two joined by a single space, which matches how onClickSave puts them together.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * Index 0 to 6 holds the box of week day 1 to 7.
     */
    private static final int[] WEEK_BOX_IDS = {
            R.id.cb_schedule_week_1,
            R.id.cb_schedule_week_2,
            R.id.cb_schedule_week_3,
            R.id.cb_schedule_week_4,
            R.id.cb_schedule_week_5,
            R.id.cb_schedule_week_6,
            R.id.cb_schedule_week_7,
    };

    private ScheduleInfo schedule;
    private EditText dateText;
    private EditText timeText;
    private EditText contentText;
    /**
     * Filled in onCreate from WEEK_BOX_IDS, in the same order.
     */
    private CheckBox[] weekBoxes = new CheckBox[7];
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_set_activity);

        // The extra is read without a null check, so the caller has to pass a schedule.
        schedule = (ScheduleInfo) getIntent().getSerializableExtra("INTENT_KEY_SCHEDULE_INFO");
        if (ScheduleInfo.SCHEDULE_ID_NEW.equals(schedule.getId())) {
            setToolbarTitle(R.string.schedule_add_title);
        } else {
            setToolbarTitle(R.string.schedule_edit_title);
        }

        dateText = (EditText) findViewById(R.id.et_schedule_date);
        timeText = (EditText) findViewById(R.id.et_schedule_time);
        contentText = (EditText) findViewById(R.id.et_schedule_content);
        for (int i = 0; i < 7; i++) {
            weekBoxes[i] = (CheckBox) findViewById(WEEK_BOX_IDS[i]);
        }

        // A schedule without a time leaves both the date and the time fields empty.
        if (schedule.getTime() != null) {
            dateText.setText(TimeFormatter.format(schedule.getTime(), DATE_FORMAT));
            timeText.setText(TimeFormatter.format(schedule.getTime(), TIME_FORMAT));
        }
        // Boxes are ticked only for weekly schedules. A once schedule opens with every box clear,
        // even if it holds week days.
        if (schedule.getType().intValue() == ScheduleInfo.TYPE_WEEKLY) {
            for (Integer week : schedule.getWeekDays()) {
                // Days outside 1 to 7 are skipped, so a bad value can never index past the array.
                if (week > 0 && week <= 7) {
                    weekBoxes[week - 1].setChecked(true);
                }
            }
        }
        contentText.setText(schedule.getContent());
    }

    @Override
    protected void onDestroy() {
        LoadingDialogs.dismissLoading(loadingDialog);
        super.onDestroy();
    }

    public void onClickSave(View view) {
        String content = contentText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.schedule_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Date and time are joined as "yyyy-MM-dd HH:mm". A result of zero or below is taken as
        // text that could not be parsed.
        long millis = TimeFormatter.parseToMillis(dateText.getText().toString().trim() + " "
                + timeText.getText().toString().trim(), DATE_TIME_FORMAT);
        if (millis <= 0) {
            Toast.makeText(this, R.string.schedule_time_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        List<Integer> weekDays = new ArrayList<>();
        // Box i gives day i + 1. For example, ticking the first and third boxes yields [1, 3] and
        // a weekly type, while ticking none yields an empty list and a once type.
        for (int i = 0; i < 7; i++) {
            if (weekBoxes[i].isChecked()) {
                weekDays.add(i + 1);
            }
        }

        // The model keeps the saved object, so the form's own copy is sent.
        ScheduleInfo edited = new ScheduleInfo(schedule);
        edited.setContent(content);
        // The form parses to milliseconds, while the schedule stores seconds.
        edited.setTime(millis / 1000);
        edited.setWeekDays(weekDays);
        edited.setType(weekDays.isEmpty() ? ScheduleInfo.TYPE_ONCE : ScheduleInfo.TYPE_WEEKLY);

        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ScheduleSetActivity.this, loadingDialog);
                } else if (request.isFinished() && !isFinishing()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showToast(ScheduleSetActivity.this,
                                R.string.save_schedule_fail, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getScheduleModel().saveSchedule(request, edited);
    }
}
