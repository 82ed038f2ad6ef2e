/*
 * Drives GroupSetActivity against a stub backend that is started and logged in before each test,
 * with the group list refreshed so group "1" is loaded before any screen opens. The first test
 * walks the creator through adding and then removing a member. It checks both the rows shown in
 * the member grid and the members the group manager holds afterwards. The second test binds
 * GroupMemberAdapter and GroupAddMemberAdapter rows directly to check that a reused row or a
 * replaced list never shows stale data. The helpers waitFor, names and click find and tap rows by
 * their name text.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GroupSetActivityTest {

    private StubServer server;

    @Before
    public void setUp() {
        // Every test gets its own stub server, and tearDown stops it, so no state leaks from one
        // test into the next.
        server = TestBackend.start();
        TestBackend.login();
        ApiRequest groups = new ApiRequest();
        // The refresh has to finish before the test body runs, because serverMembers reads group
        // "1" from the group manager; await blocks on the request and the result code must be
        // 10000.
        AppManager.getInstance().getGroupManager().refreshGroups(groups);
        assertEquals(10000, TestBackend.await(groups).resultCode);
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Each round advances the main looper by 16 ms of fake time, checks the condition, and then
     * sleeps 10 ms of real time so background replies can arrive. After 1000 misses, about ten
     * seconds of sleeping, it throws an AssertionError.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) {
                return;
            }
            TestBackend.sleep(10);
        }
        throw new AssertionError("condition not met");
    }

    /** The names shown in a list, in its order; nameId is the row's name view. */
    private static List<String> names(RecyclerView list, int nameId) {
        List<String> names = new ArrayList<>();
        // Only rows currently laid out as children are read, so a row scrolled out of view is
        // missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    private static void click(RecyclerView list, int nameId, String name) {
        // If the name is not shown, indexOf gives -1 and getChildAt returns null, so the test
        // fails with a NullPointerException rather than an assertion.
        list.getChildAt(names(list, nameId).indexOf(name)).performClick();
    }

    private static List<String> serverMembers() {
        List<String> names = new ArrayList<>();
        // These names come from the group manager after the activity's add and remove calls, in
        // the manager's order, not from the rows on screen.
        for (GroupMemberInfo m : AppManager.getInstance().getGroupManager().getGroupInfo("1").getGroupMemberInfoList()) {
            names.add(m.getNickName());
        }
        return names;
    }

    @Test
    public void theCreatorAddsAndRemovesMembers() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupSetActivity.class);
        // The activity reads the group id from this extra.
        intent.putExtra("INTENT_KEY_GROUP_ID", "1");
        GroupSetActivity activity = Robolectric.buildActivity(GroupSetActivity.class, intent).setup().get();
        final RecyclerView members = (RecyclerView) activity.findViewById(R.id.rv_group_member);
        final RecyclerView select = (RecyclerView) activity.findViewById(R.id.rv_group_select);
        String add = activity.getString(R.string.add);
        String delete = activity.getString(R.string.delete);
        // Three children means two members plus the add cell.
        waitFor(() -> members.getChildCount() == 3);
        // the watch and its creator stay, so with two members only adding is offered
        assertEquals(Arrays.asList("Xiaoming", "Mom", add), names(members, R.id.tv_member_name));

        click(members, R.id.tv_member_name, add);
        // The selection list offers only contacts who are not yet members, so two rows are
        // expected here.
        waitFor(() -> select.getVisibility() == View.VISIBLE && select.getChildCount() == 2);
        assertEquals(Arrays.asList("Xiaohong", "Grandpa"), names(select, R.id.tv_contact_name));
        click(select, R.id.tv_contact_name, "Grandpa");
        activity.findViewById(R.id.btn_group_select_confirm).performClick();
        // Five cells means three members plus the add and delete cells: a third member is what
        // makes deleting possible.
        waitFor(() -> members.getChildCount() == 5);
        assertEquals(Arrays.asList("Xiaoming", "Mom", "Grandpa"), serverMembers());
        assertEquals(Arrays.asList("Xiaoming", "Mom", "Grandpa", add, delete), names(members, R.id.tv_member_name));

        click(members, R.id.tv_member_name, delete);
        // In delete mode the same RecyclerView shows member rows, which is why the name id changes
        // to tv_member_name. Only Grandpa is offered, because the watch and its creator can't be
        // removed.
        waitFor(() -> select.getVisibility() == View.VISIBLE && select.getChildCount() == 1);
        assertEquals(Arrays.asList("Grandpa"), names(select, R.id.tv_member_name));
        click(select, R.id.tv_member_name, "Grandpa");
        activity.findViewById(R.id.btn_group_select_confirm).performClick();
        // Back to three cells once Grandpa is removed, which also hides the delete cell again.
        waitFor(() -> members.getChildCount() == 3);
        assertEquals(Arrays.asList("Xiaoming", "Mom"), serverMembers());
    }

    @Test
    public void memberRowsShowTheirOwnMemberAfterRecyclingOrANewList() {
        GroupMemberInfo mom = new GroupMemberInfo();
        mom.setNickName("Mom");
        GroupMemberInfo nameless = new GroupMemberInfo();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        GroupMemberAdapter members = new GroupMemberAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(mom, nameless), null);
        GroupMemberAdapter.MemberViewHolder row = members.createMemberViewHolder(parent, 0);
        members.bindViewHolder(row, 0);
        // The same row is bound first to Mom and then to the nameless member, so binding must
        // clear the old name and leave "" rather than "Mom".
        members.bindViewHolder(row, 1);
        assertEquals("", row.nameText.getText().toString());

        GroupAddMemberAdapter add = new GroupAddMemberAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(mom), new ArrayList<>(Arrays.asList(0)));
        // Mom moves to position 2 in the new list. The old selection must be dropped, so Mom's row
        // is unchecked and no members remain selected.
        add.setMembers(Arrays.asList(nameless, nameless, mom));
        GroupAddMemberAdapter.AddMemberViewHolder addRow = add.createAddMemberViewHolder(parent, 0);
        add.bindViewHolder(addRow, 2);
        assertFalse(addRow.selectBox.isChecked());
        assertEquals(0, add.getSelectedMembers().size());
    }
}
