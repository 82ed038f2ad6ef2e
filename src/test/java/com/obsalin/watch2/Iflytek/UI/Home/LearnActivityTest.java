/*
 * Opens LearnActivity on the stub backend, waits for its two books, taps the first one and follows
 * the recorded intent into StudyProgressActivity. There it checks the word counts and the progress
 * rows the screen loads. Robolectric records started activities rather than launching them, so the
 * second screen is built by hand from that intent. waitFor idles the main looper between 5 ms real
 * sleeps so backend replies can land, then asserts.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.TestBackend;
import com.obsalin.watch2.Iflytek.UI.Study.StudyProgressActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LearnActivityTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.login();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(done.call());
    }

    private static String text(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for rows that aren't laid out, which is
        // why the waits also require position 1 to be non-null.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void booksListedAndABookShowsProgressAndWordMastery() throws Exception {
        LearnActivity learn = Robolectric.buildActivity(LearnActivity.class).setup().get();
        final RecyclerView books = (RecyclerView) learn.findViewById(R.id.rv_books);
        waitFor(() -> books.getAdapter().getItemCount() == 2 && books.findViewHolderForAdapterPosition(1) != null);
        assertEquals("第2册", text(books, 1, R.id.tv_book));

        books.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping a book only records the start intent, so the test reads the intent and checks
        // its target class.
        Intent intent = shadowOf(learn).getNextStartedActivity();
        assertEquals(StudyProgressActivity.class.getName(), intent.getComponent().getClassName());

        StudyProgressActivity study = Robolectric.buildActivity(StudyProgressActivity.class, intent).setup().get();
        final RecyclerView progress = (RecyclerView) study.findViewById(R.id.rv_study_progress);
        final TextView words = (TextView) study.findViewById(R.id.tv_word_count);
        // The wait covers both the list and the word-count text, since either may fill in last.
        waitFor(() -> progress.getAdapter().getItemCount() == 2 && progress.findViewHolderForAdapterPosition(1) != null
                && words.getText().toString().equals("单词 120"));
        assertEquals("已背 48", ((TextView) study.findViewById(R.id.tv_recite_count)).getText().toString());
        assertEquals("已掌握 30", ((TextView) study.findViewById(R.id.tv_grasping_count)).getText().toString());
        // Newest first.
        assertEquals("完成：55%", text(progress, 0, R.id.tv_complete));
        // The second row holds the older record's answer statistics.
        assertEquals("单词 30，答题 26，正确率 87%，超时 2", text(progress, 1, R.id.tv_answer_statistics));
    }
}
