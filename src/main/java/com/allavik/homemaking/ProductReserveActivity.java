/*
 * Builds and submits a reservation for one staff member and care category received as intent
 * extras. onCreate fills in the product name and price, picks a quantity label by category and
 * seeds the quantity panel. It also prefills contact details from per-user saved preferences or
 * from the logged-in user's profile. Three rows act as one exclusive payment choice held in
 * mPaymentType. The contact can be replaced through ContactManagerActivity, whose result updates
 * the same fields that commit reads. Submitting runs checkInput and then commit, which sends a
 * JSON body through MemberUtils.reserve and reports the outcome in a toast.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allavik.homemaking.provider.Contact;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.PaymentInfo;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.views.NumberPanelView;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductReserveActivity extends BaseActivity {
	private Staff mStaff;
	private CareCategory mCareCategory;
	private NumberPanelView mNumberView;
	private TextView mOrderLabel, mLinkManText, mTelphoneText, mServAddrText;
	private CheckBox mAlipayCheck, mEcardCheck, mOfflineCheck;
	/**
	 * mContactId, mCity and mProvince stay null until a complete saved default contact is found or
	 * a contact is chosen; commit reads them as they stand.
	 */
	private String mContactId;
	/**
	 * This default matches the checkbox that onCreate checks, so the value and the UI agree before
	 * any payment row is clicked.
	 */
	private int mPaymentType = PaymentInfo.PAYMENT_ACCOUNT_ALIPAY;
	private LoadingDialog mLoadingDlg;
	private String mCity, mProvince;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_product_reserve);
		super.onCreate(savedInstanceState);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.reverse_title);
		mStaff = (Staff) getIntent().getParcelableExtra("staff1");
		mCareCategory = (CareCategory) getIntent().getParcelableExtra(
				"category");
		TextView productNameText = (TextView) findViewById(R.id.product_name);
		TextView priceText = (TextView) findViewById(R.id.price);
		productNameText.setText(mStaff.getRealName());
		// When the category itself has no unit price, a fixed string resource is shown, even if
		// the staff has a price of its own.
		if (mCareCategory.getUnitPrice() == null) {
			priceText.setText(R.string.mianyi);
		} else {
			// Price and unit type are taken as a pair, both from the staff or both from the
			// category, so the unit shown always comes from the same source as the price. Example:
			// 80.0 with unit type "U" shows ￥80.0/U.
			Double unitPrice = mStaff.getUnitPrice();
			String priceUnitType = mStaff.getPriceUnitType();
			if (unitPrice == null) {
				unitPrice = mCareCategory.getUnitPrice();
				priceUnitType = mCareCategory.getPriceUnitType();
			}
			if (unitPrice != null) {
				priceText.setText("￥" + unitPrice + "/" + priceUnitType);
			}
		}

		TextView titleNameText = (TextView) findViewById(R.id.product_title);
		mOrderLabel = (TextView) findViewById(R.id.order_label);
		// Each known category id sets its own quantity label; any other id leaves the label from
		// the layout.
		switch (mCareCategory.getId()) {
		case AppConstants.JUJIABAO_CAREID:
			mOrderLabel.setText("预订数量");
			break;
		case AppConstants.YIJIANTONG_CAREID:
			mOrderLabel.setText("服务年期");
			break;
		case AppConstants.ZHUDONGHUANAI_CAREID:
			mOrderLabel.setText("服务次数");
			break;
		case AppConstants.LINTUO_CAREID:
			mOrderLabel.setText("服务天数");
			break;

		default:
			break;
		}
		mNumberView = (NumberPanelView) findViewById(R.id.number_panel);
		// The panel starts at 1 with 1 as its floor. Only reaching the maximum gives feedback, as
		// a toast, while number changes and hitting the minimum are ignored.
		mNumberView.setNumber(1);
		mNumberView.setMinNum(1);
		mNumberView
				.setOnNumberChangedListener(new NumberPanelView.OnNumberChangedListener() {

					@Override
					public void onNumberChanged(int num) {

					}

					@Override
					public void onMinNumber() {
					}

					@Override
					public void onMaxNumber() {
						AppUtils.showToast(ProductReserveActivity.this,
								R.string.reverse_times_toast);
					}
				});

		// For this category the title label changes and the starting quantity is raised to 100,
		// overriding the 1 set above.
		if (mCareCategory.getId().intValue() == AppConstants.ZHUDONGHUANAI_CAREID) {
			titleNameText.setText("服务类型");
			mNumberView.setNumber(100);
		} else {
			titleNameText.setText("产品名称");
		}

		findViewById(R.id.editContact).setOnClickListener(this);
		mLinkManText = (TextView) findViewById(R.id.linkMan);
		mTelphoneText = (TextView) findViewById(R.id.telphone);
		mServAddrText = (TextView) findViewById(R.id.servAddr);
		// The default contact is stored per user id
		String contactId = SharedPreferencesHelper.getInstance(this).getString(
				"default_contact_id"
						+ MemberUtils.getInstance(this).getUser().getId(), null);
		String contactName = SharedPreferencesHelper.getInstance(this)
				.getString(
						"default_contact_name_pref"
								+ MemberUtils.getInstance(this).getUser()
										.getId(), null);
		String contactPhone = SharedPreferencesHelper.getInstance(this)
				.getString(
						"default_contact_phone_pref"
								+ MemberUtils.getInstance(this).getUser()
										.getId(), null);
		// There are three outcomes. When id, name and phone are all saved, they are used together
		// with the saved address, city and province. A missing name or phone falls back to the
		// logged-in user's real name and mobile. Name and phone present without an id shows just
		// those two. In both fallback cases the address view, city and province are not filled
		// here.
		if (contactId == null || contactName == null || contactPhone == null) {
			if (contactName == null || contactPhone == null) {
				User user = MemberUtils.getInstance(this).getUser();
				mLinkManText.setText(user.getRealName());
				mTelphoneText.setText(user.getMobilePhone());
			} else {
				mLinkManText.setText(contactName);
				mTelphoneText.setText(contactPhone);
			}

		} else {
			// Address, city and province default to empty strings, and the shown address is the
			// city followed by the address with no separator; for example city C and address A
			// give CA.
			String contactAddr = SharedPreferencesHelper.getInstance(this)
					.getString(
							"default_contact_address_pref"
									+ MemberUtils.getInstance(this).getUser()
											.getId(), "");
			mCity = SharedPreferencesHelper.getInstance(this).getString(
					"default_contact_city_pref"
							+ MemberUtils.getInstance(this).getUser().getId(),
					"");
			mProvince = SharedPreferencesHelper.getInstance(this).getString(
					"default_contact_province_pref"
							+ MemberUtils.getInstance(this).getUser().getId(),
					"");
			mContactId = contactId;
			mLinkManText.setText(contactName);
			mTelphoneText.setText(contactPhone);
			mServAddrText.setText(mCity + contactAddr);
		}
		Button commitBtn = (Button) findViewById(R.id.commit_btn);
		AppUtils.setBackgroundDrawable(commitBtn, ThemeManager.getInstance(this)
				.getButtonSelector());
		commitBtn.setOnClickListener(this);
		findViewById(R.id.payment_alipay).setOnClickListener(this);
		findViewById(R.id.payment_ecard).setOnClickListener(this);
		findViewById(R.id.payment_offline).setOnClickListener(this);
		mAlipayCheck = (CheckBox) findViewById(R.id.alipay_check);
		mEcardCheck = (CheckBox) findViewById(R.id.ecard_check);
		mOfflineCheck = (CheckBox) findViewById(R.id.offline_check);
		mAlipayCheck.setButtonDrawable(ThemeManager.getInstance(this)
				.getCheckBoxDrawable());
		mEcardCheck.setButtonDrawable(ThemeManager.getInstance(this)
				.getCheckBoxDrawable());
		mOfflineCheck.setButtonDrawable(ThemeManager.getInstance(this)
				.getCheckBoxDrawable());
		mAlipayCheck.setChecked(true);
		mLoadingDlg = new LoadingDialog(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.commit_btn:
			if (checkInput()) {
				commit();
			}
			break;
		// The three payment rows behave as one exclusive choice: each click checks its own box,
		// clears the other two and sets mPaymentType to match.
		case R.id.payment_alipay:
			mAlipayCheck.setChecked(true);
			mEcardCheck.setChecked(false);
			mOfflineCheck.setChecked(false);
			mPaymentType = PaymentInfo.PAYMENT_ACCOUNT_ALIPAY;
			break;
		case R.id.payment_ecard:
			mAlipayCheck.setChecked(false);
			mEcardCheck.setChecked(true);
			mOfflineCheck.setChecked(false);
			mPaymentType = PaymentInfo.PAYMENT_ACCOUNT_ECARD;
			break;
		case R.id.payment_offline:
			mAlipayCheck.setChecked(false);
			mEcardCheck.setChecked(false);
			mOfflineCheck.setChecked(true);
			mPaymentType = 1;
			break;
		case R.id.editContact:
			// The picker is opened with request code 1 in MODE_CHOOSE mode; onActivityResult
			// accepts a contact back only for this request code together with a result code of 1.
			Intent intent = new Intent(this, ContactManagerActivity.class);
			intent.putExtra("mode", ContactManagerActivity.MODE_CHOOSE);
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * The checks run in order and stop at the first failure, so only one toast is shown. Quantity
	 * 0 is checked first, then an empty name, phone or address, and those three share one message.
	 */
	private boolean checkInput() {
		boolean valid = true;
		if (mNumberView.getNowNumber() == 0) {
			valid = false;
			AppUtils.showToast(this, "服务次数需大于0");
		} else if (mLinkManText.getText().length() == 0) {
			AppUtils.showToast(this, "请选择联系人详细信息");
			valid = false;
		} else if (mTelphoneText.getText().length() == 0) {
			AppUtils.showToast(this, "请选择联系人详细信息");
			valid = false;
		} else if (mServAddrText.getText().length() == 0) {
			AppUtils.showToast(this, "请选择联系人详细信息");
			valid = false;
		}
		return valid;
	}

	/**
	 * The dialog shown here is dismissed in the reserve callback on both success and failure. A
	 * JSONException is only printed, and the body built up to that point is still sent.
	 */
	private void commit() {
		mLoadingDlg.show();
		String linkman = mLinkManText.getText().toString();
		String telphone = mTelphoneText.getText().toString();
		String servAddr = mServAddrText.getText().toString();
		JSONObject jsonObject = new JSONObject();
		JSONObject contactJsonObject = new JSONObject();
		MainApplication mainApp = (MainApplication) getApplication();
		try {
			// The contact id is added only when one is known, for example when a contact was
			// picked or a complete default was loaded. With org.json, putting a null city or
			// province removes that key rather than writing a null.
			if (mContactId != null)
				contactJsonObject.put("id", mContactId);
			contactJsonObject.put("name", linkman);
			contactJsonObject.put("phone", telphone);
			contactJsonObject.put("address", servAddr);
			contactJsonObject.put("city", mCity);
			contactJsonObject.put("province", mProvince);
			jsonObject.put("careCategory", mCareCategory.getId());
			jsonObject.put("staffId", mStaff.getId());
			jsonObject.put("paymentType", mPaymentType);
			// Quantity is sent as a string, not a number. Example body: careCategory id, staffId,
			// paymentType, quantity "3" and a nested userContactInfo holding name, phone, address
			// and, when present, city, province and id.
			jsonObject.put("quantity", String.valueOf(mNumberView.getNowNumber()));
			jsonObject.put("userContactInfo", contactJsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		MemberUtils.getInstance(this).reserve(jsonObject.toString(),
				new OnAppRequestFinished() {

					@Override
					public void onAppRequestFinished(int resultCode,
							String message, Object data) {
						// On success the toast is followed by myselfAction from the base class; on
						// failure the server's message becomes the toast text.
						if (resultCode == AppServer.REQUEST_SUCCESS) {
							AppUtils.showToast(ProductReserveActivity.this,
									"预订成功");
							myselfAction();
						} else {
							AppUtils.showToast(ProductReserveActivity.this,
									message);
						}
						mLoadingDlg.dismiss();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A chosen contact replaces every contact field, including mContactId, city and province,
		// so commit sends that contact's id instead of the saved default's. The shown address is
		// the contact's complete address.
		if (requestCode == 1 && resultCode == 1) {
			Contact contact = data.getParcelableExtra("contact");
			mContactId = contact.getId();
			mLinkManText.setText(contact.getName());
			mTelphoneText.setText(contact.getPhone());
			mServAddrText.setText(contact.getCompleteAddress());
			mCity = contact.getCity();
			mProvince = contact.getProvince();
		}
	}
}
