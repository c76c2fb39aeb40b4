/*
 * Tests the contact list of a logged-in user against the ReplacementServer. setUp logs in user
 * 13800000001, syncs contacts and waits until the local store holds the server's one contact. The
 * helpers read the same data from three places: local() from ContactHelper's store, shown() from
 * the list on screen and onServer() from the server, so each test can check that a change reached
 * all three. Screens are walked with follow and back, imported from ProfileTest. The add helper
 * goes through the province and city picker, so every added contact gets an area.
 */
package com.allavik.homemaking;

import static com.allavik.homemaking.AccountTest.fill;
import static com.allavik.homemaking.AccountTest.open;
import static com.allavik.homemaking.AccountTest.toast;
import static com.allavik.homemaking.ProfileTest.back;
import static com.allavik.homemaking.ProfileTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.homemaking.provider.Contact;
import com.allavik.homemaking.provider.ContactHelper;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.service.WorkService;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

/** The address book: list and choose, add, edit and delete contacts. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
	private ReplacementServer server;
	/**
	 * Kept to run syncContact the way a login would.
	 */
	private WorkService service;

	@Before
	public void setUp() {
		server = TestSupport.start();
		service = TestSupport.bindWorkService();
		TestSupport.login(server, "13800000001");
		service.syncContact(); // as a login does
		// The server starts with one contact; waiting for it locally keeps each test from racing
		// the sync.
		TestSupport.waitFor(() -> local().size() == 1);
	}

	static List<Contact> local() {
		// ContactHelper.read delivers its list through a callback. The wrapper collects it and the
		// wait below blocks until the first delivery, so every call does a fresh, finished read.
		// The 1 is the same id used for server.contacts(1) and the preference keys.
		final List<List<Contact>> read = new ArrayList<List<Contact>>();
		ContactHelper.getInstance(RuntimeEnvironment.getApplication()).read(1, read::add);
		TestSupport.waitFor(() -> !read.isEmpty());
		return read.get(0);
	}

	static List<String> shown(ContactManagerActivity book) {
		ListView list = (ListView) book.findViewById(R.id.contactList);
		List<String> names = new ArrayList<String>();
		// Reads Contact items from the adapter rather than from row views, so rows not laid out
		// still count.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Contact) list.getAdapter().getItem(i)).getName());
		return names;
	}

	static List<String> onServer(ReplacementServer server) {
		List<String> names = new ArrayList<String>();
		for (JsonObject c : server.contacts(1)) names.add(c.get("name").getAsString());
		return names;
	}

	static String pref(String key) {
		// Preference keys end with the id 1, so pref("default_contact_id") reads
		// default_contact_id1; null means unset.
		return SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).getString(key + 1, null);
	}

	ContactManagerActivity book() {
		// Reaches the address book as a user would, from MyInfoActivity's manage-contact button,
		// then opens the intent it started.
		MyInfoActivity info = open(MyInfoActivity.class, null);
		info.findViewById(R.id.manageContact).performClick();
		return open(ContactManagerActivity.class, shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void choosingAContactReturnsItAndMakesItTheBookingDefault() {
		ContactManagerActivity book = book();
		TestSupport.waitFor(() -> shown(book).size() == 1); // read from the local store in the background
		assertEquals(List.of("张三"), shown(book));
		// A booking form for staff 2001 in category 20; the same intent is opened twice to show
		// that the chosen contact persists.
		Intent reserve = new Intent(RuntimeEnvironment.getApplication(), ReserveActivity.class)
				.putExtra("staff1", new Gson().fromJson(server.staff("2001"), Staff.class))
				.putExtra("category", new Gson().fromJson("{\"id\":20,\"name\":\"保姆\"}", CareCategory.class));
		ReserveActivity form = open(ReserveActivity.class, reserve);
		form.findViewById(R.id.editContact).performClick();
		ContactManagerActivity choose = follow(form, ContactManagerActivity.class);
		TestSupport.waitFor(() -> shown(choose).size() == 1);
		ListView list = (ListView) choose.findViewById(R.id.contactList);
		// Opened from the booking form, a row click returns the contact and finishes instead of
		// opening the editor.
		list.performItemClick(null, 0, 0);
		assertTrue(choose.isFinishing());
		assertEquals("1", ((Contact) shadowOf(choose).getResultIntent().getParcelableExtra("contact")).getId());
		// Handing the result back to the form is what stores the chosen id as the booking default.
		back(form, choose);
		assertEquals("1", pref("default_contact_id"));
		// A new form fills its service address from the stored default contact.
		ReserveActivity next = open(ReserveActivity.class, reserve);
		assertEquals("浦东新区世纪大道100号", ((TextView) next.findViewById(R.id.servAddr)).getText().toString());
	}

	/** From the address book's add button to a filled, committed form. */
	UpdateContactActivity add(ContactManagerActivity book, String name, String phone, String address) {
		book.findViewById(R.id.bottom_btn).performClick();
		UpdateContactActivity form = follow(book, UpdateContactActivity.class);
		form.findViewById(R.id.btnArea).performClick();
		ProvinceCityActivity area = follow(form, ProvinceCityActivity.class);
		ExpandableListView provinces = (ExpandableListView) area.findViewById(R.id.expandList);
		// Provinces load in the background; group 4 must exist before it is expanded.
		TestSupport.waitFor(() -> provinces.getExpandableListAdapter().getGroupCount() > 4);
		assertEquals("浙江", provinces.getExpandableListAdapter().getGroup(4));
		provinces.expandGroup(4);
		// Flat position 5 is the first child of group 4: groups 0 to 3 stay collapsed at positions
		// 0 to 3, and group 4 is at 4.
		provinces.performItemClick(null, 5, 0);
		back(form, area);
		assertEquals("浙江省杭州市", ((TextView) form.findViewById(R.id.btnArea)).getText().toString());
		// The commit starts the save; callers then wait for the form to finish or for a toast.
		fill(form, R.id.commit_btn, R.id.linkManEdit, name, R.id.telphoneEdit, phone, R.id.addressEdit, address);
		return form;
	}

	@Test
	public void addedContactReachesServerAndList() {
		ContactManagerActivity book = book();
		UpdateContactActivity form = add(book, "王五", "13900000005", "解放路1号");
		TestSupport.waitFor(form::isFinishing);
		back(book, form);
		// The new contact comes after the existing one on the server, with the province picked in
		// the area screen.
		assertEquals(List.of("张三", "王五"), onServer(server));
		assertEquals("浙江省", server.contacts(1).get(1).get("province").getAsString());
		TestSupport.waitFor(() -> shown(book).size() == 2);
		// The refresh after the add also wrote both contacts to the local store.
		assertEquals(2, local().size());
	}

	@Test
	public void addedContactIsKeptLocallyWhenTheListRefreshFails() throws Exception {
		UpdateContactActivity form = add(book(), "王五", "13900000005", "解放路1号");
		while (server.contacts(1).size() < 2) Thread.sleep(10); // the add has reached the server
		server.reset(); // the login is gone, so the list refresh after the add fails
		TestSupport.waitFor(form::isFinishing);
		TestSupport.waitFor(() -> local().size() == 2 && "王五".equals(local().get(1).getName()));
	}

	@Test
	public void addChecksTheForm() {
		ContactManagerActivity book = book();
		// The address is empty, so the form is incomplete.
		UpdateContactActivity form = add(book, "王五", "13900000005", "");
		toast(R.string.intact_toast, null);
		// A seven-digit number fails the phone check even with the address filled.
		fill(form, R.id.commit_btn, R.id.telphoneEdit, "5550100", R.id.addressEdit, "解放路1号");
		toast(R.string.invalid_phone, null);
		assertFalse(form.isFinishing());
		// Only the original contact is on the server.
		assertEquals(1, server.contacts(1).size());
	}

	@Test
	public void editedAndDeletedContactsChangeServerListAndDefault() {
		ContactManagerActivity book = book();
		TestSupport.waitFor(() -> shown(book).size() == 1);
		Contact chosen = (Contact) ((ListView) book.findViewById(R.id.contactList)).getAdapter().getItem(0);
		// Makes this contact the booking default, so the edit and the delete can be seen updating
		// the stored default.
		SharedPreferencesHelper.getInstance(book).setString("default_contact_id1", chosen.getId());
		((ListView) book.findViewById(R.id.contactList)).performItemClick(null, 0, 0);
		UpdateContactActivity edit = follow(book, UpdateContactActivity.class);
		assertEquals("上海市", ((TextView) edit.findViewById(R.id.btnArea)).getText().toString());
		fill(edit, R.id.commit_btn, R.id.addressEdit, "世纪大道200号");
		TestSupport.waitFor(edit::isFinishing);
		back(book, edit);
		assertEquals("世纪大道200号", server.contacts(1).get(0).get("address").getAsString());
		// The edit also rewrote the default contact's stored address.
		assertEquals("世纪大道200号", pref("default_contact_address_pref"));
		assertEquals("世纪大道200号", local().get(0).getAddress());

		((ListView) book.findViewById(R.id.contactList)).performItemClick(null, 0, 0);
		UpdateContactActivity delete = follow(book, UpdateContactActivity.class);
		// Delete is on the same editor screen.
		delete.findViewById(R.id.btnDel).performClick();
		TestSupport.waitFor(delete::isFinishing);
		back(book, delete);
		assertEquals(0, server.contacts(1).size());
		// Deleting the default contact removes the stored default id.
		assertEquals(null, pref("default_contact_id"));
		assertEquals(0, local().size());
	}
}
