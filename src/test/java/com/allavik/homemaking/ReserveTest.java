/*
 * Drives the booking forms end to end against a stub server in a Robolectric runtime. Each test
 * opens a form the way a detail page would, fills it through its views, commits, and then checks
 * both the toast the form shows and the order the server stored. The helpers share the per-test
 * server and are used in a fixed order: open builds the form, chooseContact and pickTime fill it,
 * commitSays submits it, and ordered follows the app into its order list to fetch the stored
 * order. State made earlier in a test carries on within it, so a second booking is prefilled with
 * the contact picked for the first.
 */
package com.allavik.homemaking;

import static com.allavik.homemaking.TestSupport.next;
import static com.allavik.homemaking.StaffPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Order;
import com.allavik.homemaking.server.bean.Staff;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import stubserver.ReplacementServer;

/** Booking a staff member or a product: the form, its messages, the order on the server and in my orders. */
@RunWith(RobolectricTestRunner.class)
public class ReserveTest {
	private ReplacementServer server;

	@Before
	public void setUp() {
		// Each test gets a new stub server. Logging in needs it already running, so start, bind
		// and login must stay in this order.
		server = TestSupport.start();
		TestSupport.bindWorkService();
		TestSupport.login(server, "13800000001");
	}

	/** The booking form, as the staff or product page opens it. */
	private <T extends Activity> T open(Class<T> form, String staff, int category) {
		// The staff extra is the server's own record for the id, parsed into a Staff, so the form
		// sees the same data the server holds.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), form);
		i.putExtra("staff1", new Gson().fromJson(server.staff(staff), Staff.class));
		for (String c : CATEGORIES)
			if (c.startsWith("{id:" + category + ",")) i.putExtra("category", new Gson().fromJson(c, CareCategory.class));
		// setup() runs the form through create, start and resume, so its views are filled before
		// the test reads them.
		return Robolectric.buildActivity(form, i).setup().get();
	}

	/**
	 * Gson reads these entries even though their keys are unquoted and their strings
	 * single-quoted. unitPrice and priceUnitType make up the price line, so the id 23 entry is
	 * shown as 40.0, a slash and its unit.
	 */
	private static final String[] CATEGORIES = {"{id:11,description:'康复护理',unitPrice:200.0,priceUnitType:'天'}",
			"{id:109,description:'居家宝',unitPrice:99.0,priceUnitType:'月'}",
			"{id:23,description:'钟点',unitPrice:40.0,priceUnitType:'小时'}"};

	private static void commitSays(Activity form, String message) {
		// Clearing old toasts means an earlier toast with the same text cannot end the wait. One
		// test commits twice in a row and expects the same message both times.
		ShadowToast.reset();
		form.findViewById(R.id.commit_btn).performClick();
		TestSupport.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The order the form created, once the app has gone on to my orders. */
	private JsonObject ordered(Activity form) {
		// The form must have gone on to MainActivity with firstTab 1. The default of 0 makes a
		// missing extra fail the check.
		Intent mine = next(form, MainActivity.class);
		assertEquals(1, mine.getIntExtra("firstTab", 0));
		// Index 0 holds the newest order. After the second booking in the first test it is the
		// product order, not the hourly one.
		JsonObject order = server.orders(1).get(0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, mine).setup().get();
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		// The order list loads asynchronously. Waiting for a row beyond the header and footer
		// makes sure there is a first data item to compare.
		TestSupport.waitFor(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		assertEquals(order.get("id").getAsLong(), (long) ((Order) list.getItemAtPosition(list.getHeaderViewsCount())).getId());
		return order;
	}

	private static void pickTime(Activity form, int button, int hour, int minute) {
		form.findViewById(button).performClick();
		// The click shows a TimePickerDialog as the latest dialog. updateTime only moves the
		// picker; the time reaches the form when the positive button is pressed.
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The user picks the saved contact in the address book. */
	private static void chooseContact(Activity form) {
		form.findViewById(R.id.editContact).performClick();
		// The address book must be opened for a result with mode 1. A missing extra reads as 0 and
		// fails.
		ShadowActivity.IntentForResult ask = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(1, ask.intent.getIntExtra("mode", 0));
		ContactManagerActivity book = Robolectric.buildActivity(ContactManagerActivity.class, ask.intent).setup().get();
		final ListView contacts = (ListView) book.findViewById(R.id.contactList);
		TestSupport.waitFor(() -> contacts.getCount() == 1);
		contacts.performItemClick(null, 0, 0);
		// The result is handed back by hand: the form receives the address book's result code and
		// intent, matched to the intent it started.
		shadowOf(form).receiveResult(ask.intent, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
	}

	@Test
	public void bookHourlyCareWithAContactFromTheAddressBook() {
		ReserveActivity form = open(ReserveActivity.class, "2301", 23);
		assertEquals("王芳", text(form, R.id.name));
		assertEquals("40.0/小时", text(form, R.id.price));
		// The hourly category shows the time row, which the care category does not put into its
		// order.
		assertEquals(View.VISIBLE, form.findViewById(R.id.time_layout).getVisibility());
		// Committing before any contact is chosen is rejected with the contact message.
		commitSays(form, "请选择联系人详细信息");

		chooseContact(form);
		assertEquals("张三", text(form, R.id.linkMan));
		assertEquals("上海市浦东新区世纪大道100号", text(form, R.id.servAddr));

		pickTime(form, R.id.btnStartTime, 9, 5);
		pickTime(form, R.id.btnEndTime, 11, 0);
		// btn_add raises the count by one; the server then records quantity 2.
		form.findViewById(R.id.number_panel).findViewById(R.id.btn_add).performClick();
		// Offline payment is stored as paymentType 1; the e-card payment in the second booking is
		// stored as 200.
		form.findViewById(R.id.payment_offline).performClick();
		commitSays(form, "预约成功");
		JsonObject order = ordered(form);
		assertEquals("2301", order.getAsJsonObject("staffInfo").get("id").getAsString());
		assertEquals(2, order.get("quantity").getAsInt());
		assertEquals("09:05", order.get("timeStart").getAsString());
		assertEquals("11:00", order.get("timeEnd").getAsString());
		assertEquals(1, order.get("paymentType").getAsInt());
		assertEquals("13800000001", order.getAsJsonObject("userContactInfo").get("phone").getAsString());

		// the chosen contact is the default of the next booking
		ProductReserveActivity product = open(ProductReserveActivity.class, "1091", 109);
		// The product form uses its own count label and shows the per-month price with a currency
		// prefix, unlike the hourly form.
		assertEquals("预订数量", text(product, R.id.order_label));
		assertEquals("￥99.0/月", text(product, R.id.price));
		assertEquals("张三", text(product, R.id.linkMan));
		assertEquals("上海市浦东新区世纪大道100号", text(product, R.id.servAddr));
		product.findViewById(R.id.payment_ecard).performClick();
		commitSays(product, "预订成功");
		order = ordered(product);
		assertEquals(109, order.get("careCategory").getAsInt());
		assertEquals(200, order.get("paymentType").getAsInt());
	}

	@Test
	public void hourlyFormOpenedAt23DefaultsToTimesAfterMidnight() {
		TimeZone zone = TimeZone.getDefault();
		// the local time now reads 23:00
		TimeZone.setDefault(new SimpleTimeZone((int) (TimeUnit.HOURS.toMillis(23) - System.currentTimeMillis() % TimeUnit.DAYS.toMillis(1)), "T"));
		try {
			ReserveActivity form = open(ReserveActivity.class, "2301", 23);
			// The defaults are the next full hour and one hour after it, so at 23:00 both roll
			// past midnight.
			assertEquals("0:00", text(form, R.id.btnStartTime));
			assertEquals("1:00", text(form, R.id.btnEndTime));
		} finally {
			// Restoring the zone in finally keeps it from leaking into later tests, even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void careBookingNeedsPatientDetailsAndACount() {
		// The care category, id 11, shows the patient fields and stores no time.
		ReserveActivity form = open(ReserveActivity.class, "1101", 11);
		// no default contact yet: the account's own name and phone, and the address is asked for
		assertEquals("张三", text(form, R.id.linkMan));
		assertEquals("13800000001", text(form, R.id.telphone));
		commitSays(form, "请选择联系人详细信息");
		chooseContact(form);
		// Once a contact is set, the patient fields are checked next. An ID number alone still
		// gets the same message, so the description is needed too.
		commitSays(form, "请输入病人信息");
		((TextView) form.findViewById(R.id.idCard)).setText("310101198001010011");
		commitSays(form, "请输入病人信息");
		((TextView) form.findViewById(R.id.patientDetail)).setText("术后康复");
		((TextView) form.findViewById(R.id.et_number)).setText("0");
		// A count of 0 is rejected with its own message before anything is sent.
		commitSays(form, "服务次数需大于0");
		View panel = form.findViewById(R.id.number_panel);
		((TextView) form.findViewById(R.id.et_number)).setText("1");
		// btn_sub does not take the count below 1.
		panel.findViewById(R.id.btn_sub).performClick();
		assertEquals("1", text(form, R.id.et_number));
		commitSays(form, "预约成功");
		JsonObject order = ordered(form);
		assertEquals("术后康复", order.getAsJsonObject("patientInfo").get("patientDesc").getAsString());
		// A care order is stored without a start time.
		assertTrue(!order.has("timeStart"));
	}
}
