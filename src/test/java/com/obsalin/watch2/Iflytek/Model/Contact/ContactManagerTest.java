/*
 * Tests ContactManager against a stub server that is started and logged in fresh for each test.
 * Fetching fills the cached list from the server. Saving sends the editable list, and when the
 * reply arrives the cache takes what was sent. A second manager's fetch then shows whether the
 * server really kept the contact. The limit test needs no network and only counts flags on
 * contacts added locally.
 */
package com.obsalin.watch2.Iflytek.Model.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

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

    @Test
    public void savedContactsReadBack() {
        ContactManager manager = new ContactManager();
        ApiRequest fetch = new ApiRequest();
        manager.fetchContacts(fetch);
        assertEquals(10000, TestBackend.await(fetch).resultCode);
        // The seed's own count is the baseline, so the assertions hold however many contacts the
        // seed holds.
        int count = manager.getCachedContacts().size();

        Contact added = new Contact();
        added.setName("Aunt");
        added.setPhone("13300133000");
        // getContacts is the editable list; getCachedContacts only changes when a fetch or save
        // reply arrives.
        manager.getContacts().add(added);
        ApiRequest save = new ApiRequest();
        manager.saveContacts(save);
        // an edit made before the reply was not sent and stays out of the cache
        manager.getContacts().add(new Contact());
        assertEquals(10000, TestBackend.await(save).resultCode);
        assertEquals(count + 1, manager.getCachedContacts().size());

        // A new manager has no cache of its own, so its fetch proves the contact reached the
        // server. The added one comes last, at index count.
        ContactManager fresh = new ContactManager();
        ApiRequest again = new ApiRequest();
        fresh.fetchContacts(again);
        assertEquals(10000, TestBackend.await(again).resultCode);
        assertEquals(count + 1, fresh.getCachedContacts().size());
        assertEquals("Aunt", fresh.getCachedContacts().get(count).getName());
    }

    @Test
    public void limitsCountFlaggedContacts() {
        ContactManager manager = new ContactManager();
        for (int i = 1; i <= 20; i++) {
            Contact contact = new Contact();
            contact.setTypeOne(true);
            contact.setTypeThree(true);
            manager.getContacts().add(contact);
            if (i == 4) {
                assertFalse(manager.isTypeOneLimitReached());
            } else if (i == 5) {
                assertTrue(manager.isTypeOneLimitReached());
                assertTrue(manager.isTypeThreeLimitReached());
                // the second type still has room under the default limit of 20
                assertFalse(manager.isTypeTwoLimitReached());
                // A full type one or type three alone does not block adding another contact.
                assertTrue(manager.canAddContact());
            }
        }
        assertTrue(manager.isTypeTwoLimitReached());
        assertFalse(manager.canAddContact());
    }
}
