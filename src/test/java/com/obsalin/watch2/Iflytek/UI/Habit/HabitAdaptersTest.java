/*
 * Binds the habit screens' adapters into laid-out lists through TestLists and reads the rows back.
 * record(...) builds records on fixed local-time days, and the first test checks where dates
 * appear, which icon each record gets and when the reward marker shows. The label test checks a
 * habit's points text. The new-habit test first loads the habit list from the stub backend, so
 * NewHabitAdapter can mark habits the current watch already has, then shows that the list belongs
 * to the watch it was loaded for.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitRecordInfo;
import com.obsalin.watch2.Iflytek.Model.Habit.TargetCompleteDetailInfo;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.TestLists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HabitAdaptersTest {

    private static HabitRecordInfo record(int day, int hour, int type, String habit, String content) {
        // Calendar.set leaves the current milliseconds in place; dividing by 1000 drops them,
        // because the record keeps its time in whole seconds.
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MAY, day, hour, 0, 0);
        HabitRecordInfo record = new HabitRecordInfo();
        record.setCreateTime(time.getTimeInMillis() / 1000);
        record.setType(type);
        record.setGoodHabitName(habit);
        record.setContent(content);
        return record;
    }

    private static int iconOf(View row, int id) {
        // Robolectric's shadow drawable remembers the resource it was created from, so icons are
        // compared by resource id rather than by pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recordRowsShowTheDateWhereTheDayChangesAndTheHabitsIcon() {
        List<HabitRecordInfo> records = Arrays.asList(
                record(1, 8, 1, "坚持阅读", "阅读 +2分"),
                record(1, 9, 1, "额外加分", "主动帮忙 +1分"),
                record(1, 20, 11, null, "周末去公园"),
                record(2, 8, 1, "练钢琴", "练琴 +1分"));
        RecyclerView list = TestLists.show(new HabitRecordAdapter(RuntimeEnvironment.getApplication(), records));

        View first = TestLists.row(list, 0);
        assertEquals("2024-05-01", textOf(first, R.id.tv_date));
        assertEquals(R.drawable.habit_reading, iconOf(first, R.id.iv_habit_icon));
        assertEquals(View.GONE, first.findViewById(R.id.iv_reward).getVisibility());
        View extra = TestLists.row(list, 1);
        assertEquals("", textOf(extra, R.id.tv_date));
        assertEquals(R.drawable.habit_extra_point, iconOf(extra, R.id.iv_habit_icon));
        // a reward shows its date even on the same day
        View reward = TestLists.row(list, 2);
        assertEquals("2024-05-01", textOf(reward, R.id.tv_date));
        assertEquals(R.drawable.habit_set_reward, iconOf(reward, R.id.iv_habit_icon));
        assertEquals(View.VISIBLE, reward.findViewById(R.id.iv_reward).getVisibility());
        View custom = TestLists.row(list, 3);
        assertEquals("2024-05-02", textOf(custom, R.id.tv_date));
        assertEquals(R.drawable.habit_custom, iconOf(custom, R.id.iv_habit_icon));
        assertEquals("练琴 +1分", textOf(custom, R.id.tv_content));
    }

    @Test
    public void labelRowShowsTheHabitsPoints() {
        TargetCompleteDetailInfo detail = new TargetCompleteDetailInfo();
        // The colour is set but never asserted; only the title and the points text are checked.
        detail.setColor("#66BB6A");
        detail.setContent("坚持阅读");
        detail.setPoints(12);
        RecyclerView list = TestLists.show(new PieChartLabelAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(detail))));

        View row = TestLists.row(list, 0);
        assertEquals("坚持阅读", textOf(row, R.id.tv_habit_title));
        // The points are shown as the number followed by a unit suffix, so 12 becomes "12分".
        assertEquals("12分", textOf(row, R.id.tv_habit_point));
    }

    @Test
    public void newHabitRowsMarkTheHabitsTheWatchHas() {
        StubServer server = TestBackend.start();
        try {
            TestBackend.login();
            ApiRequest request = new ApiRequest();
            // The habit list must be loaded before the adapter is built, since the adapter marks
            // rows by asking the habit model what the watch has.
            AppManager.getInstance().getHabitModel().requestHabitList(request);
            assertEquals(10000, TestBackend.await(request).resultCode);

            NewHabitAdapter adapter = new NewHabitAdapter(RuntimeEnvironment.getApplication());
            final List<Integer> clicked = new ArrayList<>();
            adapter.setListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The listener records positions, so the assertion below can check exactly
                    // which position reported the click.
                    clicked.add(position);
                }
            });
            RecyclerView list = TestLists.show(adapter);

            // the seed's watch has 早睡早起 (row 0) but not 按时吃饭 (row 1)
            View has = TestLists.row(list, 0);
            assertEquals("早睡早起", textOf(has, R.id.tv_title));
            assertEquals(View.VISIBLE, has.findViewById(R.id.iv_habit_exist).getVisibility());
            assertEquals(View.GONE, has.findViewById(R.id.tv_add_habit).getVisibility());
            View lacks = TestLists.row(list, 1);
            assertEquals(View.GONE, lacks.findViewById(R.id.iv_habit_exist).getVisibility());
            // Tapping the add text on row 1 must report position 1 to the listener.
            lacks.findViewById(R.id.tv_add_habit).performClick();
            assertEquals(Arrays.asList(1), clicked);

            // the list belongs to the watch it was loaded for
            AppManager.getInstance().getWatchManager().setCurrentWatchId("865000000000002");
            // After the switch, the habit the first watch has is no longer reported, so the
            // model's list is tied to the watch it was loaded for.
            assertFalse(AppManager.getInstance().getHabitModel().hasHabit("早睡早起"));
        } finally {
            TestBackend.stop(server);
        }
    }
}
