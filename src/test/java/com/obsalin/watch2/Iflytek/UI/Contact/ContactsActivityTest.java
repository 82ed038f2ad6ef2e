/*
 * Runs ContactsActivity against the stub backend. setUp logs in, opens the screen and idles until
 * the first watch's three seeded contacts are bound. One test adds a contact through the edit
 * dialog, saves it, and reads the list back with a fresh ContactManager to show the server stored
 * it. The other fills the first flag's places in the shared manager and checks that an edit adding
 * that flag is refused with a toast and leaves the contact unchanged. Dialogs are reached through
 * ShadowDialog's latest dialog, so each step must act on it before another dialog opens.
 */
package com.obsalin.watch2.Iflytek.UI.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Contact.Contact;
import com.obsalin.watch2.Iflytek.Model.Contact.ContactManager;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    private StubServer server;
    private ContactsActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.login();
        activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.rv_contacts);
        // the seed's three contacts of the first watch
        idleUntil(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 0);
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * The condition is checked before each idle, so a condition that is already true costs no
     * looping. idle() runs only tasks due now, without moving the fake clock. After 1000 rounds
     * the final assertTrue fails the test.
     */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.sleep(5);
        }
        assertTrue(condition.call());
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void addedContactIsSavedAndReadBack() throws Exception {
        activity.findViewById(R.id.btn_contacts_add).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_contact_name)).setText("奶奶");
        ((EditText) dialog.findViewById(R.id.et_contact_phone)).setText("13300133000");
        ((CheckBox) dialog.findViewById(R.id.cb_contact_type_three)).setChecked(true);
        // Confirming the dialog only adds the contact to the list on screen; nothing reaches the
        // server until the save button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        // The fourth row may lie below the laid-out rows. Scrolling and then idling lets layout
        // run, so the view holder isn't null.
        list.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = (TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tv_contact_name);
        assertEquals("奶奶", name.getText().toString());

        activity.findViewById(R.id.btn_contacts_save).performClick();
        final String saved = activity.getString(R.string.contacts_save_success);
        // Saving is asynchronous, so the test waits for the success toast before it reads anything
        // back.
        idleUntil(() -> saved.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // A new ContactManager, not the app's, is used, so its cached contacts can only come from
        // the server's reply to fetchContacts.
        ContactManager fresh = new ContactManager();
        ApiRequest request = new ApiRequest();
        fresh.fetchContacts(request);
        assertEquals(10000, TestBackend.await(request).resultCode);
        List<Contact> contacts = fresh.getCachedContacts();
        assertEquals(4, contacts.size());
        // The added contact comes back last, at index 3, with its phone and third flag intact.
        assertEquals("13300133000", contacts.get(3).getPhone());
        assertTrue(contacts.get(3).isTypeThree());
    }

    @Test
    public void flagWhoseLimitIsReachedIsRefused() throws Exception {
        // two of the seed's contacts carry the first flag; three more fill its five places
        ContactManager manager = AppManager.getInstance().getContactManager();
        // These three contacts are added only to the manager's local list, so just the activity's
        // local limit check is exercised.
        for (int i = 0; i < 3; i++) {
            Contact contact = new Contact();
            contact.setPhone("1330013300" + i);
            contact.setTypeOne(true);
            manager.getContacts().add(contact);
        }
        // the third row (only the second flag) is edited to carry the first as well
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        AlertDialog dialog = latestDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_contact_type_one)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.contacts_type_full, activity.getString(R.string.contacts_type_one)),
                ShadowToast.getTextOfLatestToast());
        // The refused edit must not reach the stored contact at position 2.
        assertFalse(manager.getContactAt(2).isTypeOne());
    }
}
