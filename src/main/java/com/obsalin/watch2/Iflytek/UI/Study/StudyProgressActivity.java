/*
 * Shows one book's word mastery counts from the study model, with a RecyclerView of that book's
 * progress entries below them. onCreate reads the book, wires up the list, paints the mastery
 * state the model already holds, and subscribes to graspingSubject so the counts repaint. It then
 * sends two independent requests. The mastery states arrive through the subject, while the
 * progress entries are copied from the request's extras into progressList by its callback. The
 * subscription is keyed by the activity's toString and dropped in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Study;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Study.AnswerStatisticsInfo;
import com.obsalin.watch2.Iflytek.Model.Study.StudyProgressInfo;
import com.obsalin.watch2.Iflytek.Model.Study.WordGraspingStateInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.common.util.TimeFormatter;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * One book's study for the current watch: the word mastery of the book and its study entries,
 * newest first. The book number comes as the int extra INTENT_KEY_STUDY_BOOK.
 */
public class StudyProgressActivity extends BaseActivity {
    /**
     * Read with a default of 0 when the extra is missing.
     */
    public static final String INTENT_KEY_STUDY_BOOK = "INTENT_KEY_STUDY_BOOK";

    /**
     * Set once in onCreate. It selects both the mastery state shown and the progress entries
     * requested.
     */
    private int book;
    /**
     * The adapter reads this field for both its count and its rows. It is only ever cleared and
     * refilled in place.
     */
    private List<StudyProgressInfo> progressList = new ArrayList<>();
    private ProgressAdapter adapter;

    private TextView wordCountText;
    private TextView reciteText;
    private TextView graspingText;
    private TextView emptyHint;

    /**
     * Holds the five text views of one study_progress_item row, so binding does not search the row
     * again.
     */
    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        TextView studyTimeText;
        TextView completeText;
        TextView studyWordText;
        TextView graspingWordText;
        TextView answerText;

        ProgressViewHolder(View itemView) {
            super(itemView);
            studyTimeText = (TextView) itemView.findViewById(R.id.tv_study_time);
            completeText = (TextView) itemView.findViewById(R.id.tv_complete);
            studyWordText = (TextView) itemView.findViewById(R.id.tv_study_word);
            graspingWordText = (TextView) itemView.findViewById(R.id.tv_grasping_word);
            answerText = (TextView) itemView.findViewById(R.id.tv_answer_statistics);
        }
    }

    /**
     * Keeps no data of its own. Every change to progressList must therefore be followed by
     * notifyDataSetChanged, or the rows go stale.
     */
    private class ProgressAdapter extends RecyclerView.Adapter<ProgressViewHolder> {
        @Override
        public int getItemCount() {
            return progressList.size();
        }

        @Override
        public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent but not attached to it, because RecyclerView attaches
            // rows itself.
            return new ProgressViewHolder(LayoutInflater.from(StudyProgressActivity.this)
                    .inflate(R.layout.study_progress_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ProgressViewHolder holder, int position) {
            StudyProgressInfo info = progressList.get(position);
            // studytime is a text of seconds; TimeFormatter keeps any other text as it is.
            holder.studyTimeText.setText(TimeFormatter.format(info.getStudyTime(), TimeFormatter.dateFormat));
            holder.completeText.setText(getString(R.string.study_complete_value, info.getComplete()));
            holder.studyWordText.setText(getString(R.string.study_word_value, info.getStudyWord()));
            holder.graspingWordText.setText(getString(R.string.study_grasping_word_value, info.getGraspingWord()));
            // Used without a null check, so every entry is expected to carry answer statistics.
            AnswerStatisticsInfo answer = info.getAnswerStatisticsInfo();
            // The four format arguments, in order, are word count, answer count, accuracy and
            // timeout.
            holder.answerText.setText(getString(R.string.study_answer_statistics_value,
                    answer.getWordCount(), answer.getAnswerCount(), answer.getAccuracy(), answer.getTimeout()));
        }
    }

    /**
     * Repaints the three mastery counts from the model's state for this book. It runs once in
     * onCreate and again on every graspingSubject emission.
     */
    private void showGraspingState() {
        // Nothing loaded for this book shows zeros.
        WordGraspingStateInfo state = AppManager.getInstance().getStudyModel().getGraspingStateByBook(book);
        if (state == null) {
            state = new WordGraspingStateInfo();
        }
        wordCountText.setText(getString(R.string.study_word_count_value, state.getWordCount()));
        reciteText.setText(getString(R.string.study_recite_value, state.getReciteCount()));
        graspingText.setText(getString(R.string.study_grasping_value, state.getGraspingCount()));
    }

    /**
     * Replaces the list with the book's entries whenever the request finishes with an accepted
     * code.
     */
    private void loadStudyProgress() {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.isFinished()) {
                    // The model accepts 0 (entries) and 2 (none) and then always sets the list.
                    if (request.resultCode == 0 || request.resultCode == 2) {
                        progressList.clear();
                        // Read from the extras under the key "list" with an unchecked cast to the
                        // entry type.
                        progressList.addAll((List<StudyProgressInfo>) request.extras.get("list"));
                        // Required because the adapter only reads progressList; without it the old
                        // rows stay on screen.
                        adapter.notifyDataSetChanged();
                        // With code 2 the list comes back empty, so the hint appears. With code 0
                        // and at least one entry, the hint is hidden.
                        emptyHint.setVisibility(progressList.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        // A failure keeps whatever list and hint were shown before and only toasts
                        // the code.
                        ToastUtils.showToast(StudyProgressActivity.this, R.string.study_progress_fail, request.resultCode);
                    }
                }
            }
        });
        // From the start of records to now, in seconds.
        AppManager.getInstance().getStudyModel().fetchStudyProgress(request, book, 0,
                System.currentTimeMillis() / 1000L, true);
    }

    /**
     * No book is passed here. showGraspingState picks this book's entry out of whatever the model
     * stores.
     */
    private void loadGraspingStates() {
        final ApiRequest request = new ApiRequest();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The states arrive through graspingSubject; only a failure is shown here. A reply
                // that can't be read comes with code 13.
                if (request.isFinished() && (!request.isSuccess() || request.resultCode == 13)) {
                    // Code 13 is toasted as a failure even when the request otherwise counts as a
                    // success.
                    ToastUtils.showToast(StudyProgressActivity.this, R.string.study_grasping_fail, request.resultCode);
                }
            }
        });
        AppManager.getInstance().getStudyModel().fetchGraspingStates(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_progress_activity);

        setToolbarTitle(R.string.study_progress);

        // A missing extra gives book 0, which then drives both the display and the fetch.
        book = getIntent().getIntExtra(INTENT_KEY_STUDY_BOOK, 0);

        wordCountText = (TextView) findViewById(R.id.tv_word_count);
        reciteText = (TextView) findViewById(R.id.tv_recite_count);
        graspingText = (TextView) findViewById(R.id.tv_grasping_count);
        emptyHint = (TextView) findViewById(R.id.tv_empty_hint);

        RecyclerView progressView = (RecyclerView) findViewById(R.id.rv_study_progress);
        progressView.setLayoutManager(new LinearLayoutManager(this));
        // setupWith is not called, so the divider carries no inset.
        progressView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        adapter = new ProgressAdapter();
        progressView.setAdapter(adapter);

        // Painted before subscribing and before any request, so a state the model already holds
        // appears at once.
        showGraspingState();
        Subscription subscription = AppManager.getInstance().getStudyModel().graspingSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                showGraspingState();
            }
        });
        // Keyed by toString() so that onDestroy removes only this activity's subscriptions.
        SubscriptionManager.add(toString(), subscription);

        // The two requests are independent and may complete in either order.
        loadGraspingStates();
        loadStudyProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, the subject would keep calling showGraspingState on a destroyed activity.
        SubscriptionManager.removeAll(toString());
    }
}
