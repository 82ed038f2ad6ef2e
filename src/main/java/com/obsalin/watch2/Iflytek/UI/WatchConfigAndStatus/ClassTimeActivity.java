/*
 * Lists the watch's class times held by the model and edits one at a time in a form. The list view
 * is rebuilt from the model whenever the model's class time subject emits. Tapping a row loads
 * that entry into the form. The save and delete buttons send requests whose success handlers
 * reload the form from the model. onCreate subscribes, shows a blank form and the stored list,
 * then asks the server, so the fetched list repaints through the subject.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The watch's class times: the list from the server, and a form that adds, changes or deletes
 * one. The form starts as a new class time.
 */
public class ClassTimeActivity extends WatchSetBaseActivity {
    /**
     * Holds only display strings, one for each entry of classTimes at the same index; the click
     * handler relies on that match.
     */
    private ArrayAdapter<String> classTimeAdapter;
    /**
     * Holds what model().getClassTimeList() returned, or an empty list when that was null. It is
     * reassigned only in refreshClassTimes.
     */
    private List<ClassTimeInfo> classTimes = new ArrayList<>();
    private EditText titleText;
    private EditText beginText;
    private EditText endText;
    private EditText weekText;
    private Switch statusSwitch;
    /**
     * The class time in the form, a copy from the model; id "-1" while it is new.
     */
    private ClassTimeInfo editing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchset_class_time_activity);
        setToolbarTitle(R.string.class_time);
        titleText = (EditText) findViewById(R.id.et_watchset_class_time_title);
        beginText = (EditText) findViewById(R.id.et_watchset_class_time_begin);
        endText = (EditText) findViewById(R.id.et_watchset_class_time_end);
        weekText = (EditText) findViewById(R.id.et_watchset_class_time_week);
        statusSwitch = (Switch) findViewById(R.id.sw_watchset_class_time_status);

        ListView listView = (ListView) findViewById(R.id.lv_watchset_class_times);
        classTimeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(classTimeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is looked up again by id instead of using the row object, so the form
                // gets what the model currently holds for that id.
                showEditor(model().getClassTimeById(classTimes.get(position).getId()));
            }
        });

        Subscription subscription = model().getClassTimeSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                // The emitted value is ignored; the list is rebuilt from the model.
                refreshClassTimes();
            }
        });
        SubscriptionManager.add(toString(), subscription);

        // The form is filled first, so editing is set before any button can read it.
        showEditor(null);
        // Shows what the model already has; the server's reply then arrives through the subject.
        refreshClassTimes();
        // Sent with only a failure string and no success listener.
        model().getClassTasks(newRequest(R.string.watchset_get_class_time_fail, null));
    }

    private void refreshClassTimes() {
        // A null result gives an empty list, so the loop below runs zero times and the list view
        // ends empty.
        classTimes = model().getClassTimeList() == null ? new ArrayList<ClassTimeInfo>() : model().getClassTimeList();
        // Cleared and refilled so that row positions keep matching classTimes indexes.
        classTimeAdapter.clear();
        for (ClassTimeInfo classTime : classTimes) {
            // Each row shows the title, the begin and end times of day, the week text, and on or
            // off.
            classTimeAdapter.add(getString(R.string.watchset_class_time_item, classTime.getTitle(),
                    formatDayTime(classTime.getBeginTime()), formatDayTime(classTime.getEndTime()), classTime.getWeek(),
                    getString(classTime.getStatus() == ClassTimeInfo.STATUS_ON ? R.string.watchset_class_time_on : R.string.watchset_class_time_off)));
        }
    }

    /**
     * Null, as for a class time no longer listed, gives a new one.
     */
    private void showEditor(ClassTimeInfo classTime) {
        editing = classTime != null ? classTime : model().getClassTimeById(ClassTimeInfo.CLASSTIME_ID_NEW_CLASSTIME);
        titleText.setText(editing.getTitle());
        beginText.setText(formatDayTime(editing.getBeginTime()));
        endText.setText(formatDayTime(editing.getEndTime()));
        weekText.setText(editing.getWeek());
        // The switch is checked only for STATUS_ON; any other status shows as off.
        statusSwitch.setChecked(editing.getStatus() == ClassTimeInfo.STATUS_ON);
    }

    /**
     * Resets the form to a new class time without sending anything.
     */
    public void onClickNewClassTime(View v) {
        showEditor(null);
    }

    public void onClickSaveClassTime(View v) {
        // A negative result from either field stops the save before anything is sent.
        long begin = parseDayTime(beginText.getText().toString());
        long end = parseDayTime(endText.getText().toString());
        if (begin < 0 || end < 0) {
            Toast.makeText(this, R.string.watchset_time_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Built from editing; the form's values are then set on this new object, and it is what
        // gets sent.
        final ClassTimeInfo classTime = new ClassTimeInfo(editing);
        classTime.setTitle(titleText.getText().toString().trim());
        classTime.setBeginTime(begin);
        classTime.setEndTime(end);
        // keeps only the days 1 to 7, in order, as "1,3,5"
        classTime.setWeek(weekText.getText().toString());
        // The raw text goes through getWeekIntList and back through setWeekByIntList, so the week
        // sent is the one rebuilt from the parsed days.
        classTime.setWeekByIntList(classTime.getWeekIntList());
        // Any status other than checked is sent as STATUS_OFF.
        classTime.setStatus(statusSwitch.isChecked() ? ClassTimeInfo.STATUS_ON : ClassTimeInfo.STATUS_OFF);
        // On success, the form reloads from the model using the id of the object that was sent.
        model().saveClassTime(newRequest(R.string.set_fail, new SuccessListener() {
            @Override
            public void onSuccess(ApiRequest request) {
                // a new class time now carries the id the server gave it
                showEditor(model().getClassTimeById(classTime.getId()));
            }
        }), classTime);
    }

    public void onClickDeleteClassTime(View v) {
        // A new class time has nothing on the server to delete, so the button does nothing.
        if (ClassTimeInfo.CLASSTIME_ID_NEW_CLASSTIME.equals(editing.getId())) {
            return;
        }
        model().deleteClassTime(newRequest(R.string.set_fail, new SuccessListener() {
            @Override
            public void onSuccess(ApiRequest request) {
                // After a delete, the form falls back to a new class time.
                showEditor(null);
            }
        }), editing.getId());
    }
}
