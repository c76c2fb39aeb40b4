/*
 * Builds and submits a reservation for one care category and one staff member, both passed in
 * through the intent. onCreate shows only the sections the category needs: the time range for
 * hourly service and the patient fields for care. It fills the contact from per-user saved
 * defaults or from the account, and it selects Alipay as the payment. onClick handles the payment
 * choice, the contact picker and the two time pickers. The commit button runs checkInput() and
 * then commit(), which sends one JSON string. A contact chosen in the picker comes back through
 * onActivityResult and replaces the values that commit() sends.
 */
package com.allavik.homemaking;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.umeng.analytics.MobclickAgent;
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
import com.allavik.homemaking.widges.TutorialDialog;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约护工
 */
public class ReserveActivity extends BaseActivity {
    private TextView mLinkManText;
    private TextView mTelphoneText;
    private TextView mServAddrText;
    private EditText mIdCardEdit;
    private EditText mPatientDetailEdit;
    private View mPatientDetailView;
    private Button mStartTimeBtn;
    private Button mEndTimeBtn;
    private CareCategory mCareCategory;
    private NumberPanelView mNumberView;
    private Staff mStaff;
    /**
     * Id of a saved contact. It is set only by a stored default that has an id or by a contact
     * picked in onActivityResult, and commit() sends "id" only when it is non-null.
     */
    private String mContactId;
    /**
     * Province and city sent with the contact. They stay null unless a complete saved default or a
     * picked contact supplies them.
     */
    private String mProvince;
    private String mCity;
    private String mEndTime;
    /**
     * Created during construction on the main thread, so the tutorial runnable posted in onCreate
     * runs there.
     */
    private Handler mHandler = new Handler();
    private LoadingDialog mLoadingDlg;
    private CheckBox mAlipayCheck;
    private CheckBox mEcardCheck;
    private CheckBox mOfflineCheck;
    /**
     * Starts as Alipay to match the box checked in onCreate. onClick then sets it to whichever
     * payment row was tapped last.
     */
    private int mPaymentType = PaymentInfo.PAYMENT_ACCOUNT_ALIPAY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_reserve);
        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.reverse_title);

        // The "category" extra here and the "staff1" extra below are both used at once in
        // onCreate, so the caller must supply both.
        mCareCategory = getIntent().getParcelableExtra("category");

        TextView homemakingText = (TextView) findViewById(R.id.homemaking);
        TextView nameText = (TextView) findViewById(R.id.name);
        TextView priceText = (TextView) findViewById(R.id.price);

        //时间段
        View startTimeLayout = findViewById(R.id.startTimeView);
        View endTimeLayout = findViewById(R.id.endTimeView);
        mStartTimeBtn = (Button) findViewById(R.id.btnStartTime);
        AppUtils.setBackgroundDrawable(mStartTimeBtn, ThemeManager.getInstance(this).getEditBgDrawable());
        mStartTimeBtn.setOnClickListener(this);
        mEndTimeBtn = (Button) findViewById(R.id.btnEndTime);
        AppUtils.setBackgroundDrawable(mEndTimeBtn, ThemeManager.getInstance(this).getEditBgDrawable());
        mEndTimeBtn.setOnClickListener(this);

        //服务次数
        mNumberView = (NumberPanelView) findViewById(R.id.number_panel);
        // The count starts at 1 and cannot go below 1. Reaching the panel's maximum shows a toast.
        // Changes are not tracked here because commit() reads getNowNumber() directly.
        mNumberView.setNumber(1);
        mNumberView.setMinNum(1);
        mNumberView.setOnNumberChangedListener(new NumberPanelView.OnNumberChangedListener() {

            @Override
            public void onNumberChanged(int number) {

            }

            @Override
            public void onMaxNumber() {
                AppUtils.showToast(ReserveActivity.this, R.string.reverse_times_toast);
            }

            @Override
            public void onMinNumber() {
            }
        });

        //联系人信息
        mLinkManText = (TextView) findViewById(R.id.linkMan);
        mTelphoneText = (TextView) findViewById(R.id.telphone);
        mServAddrText = (TextView) findViewById(R.id.servAddr);
        findViewById(R.id.editContact).setOnClickListener(this);

        //病人信息
        mIdCardEdit = (EditText) findViewById(R.id.idCard);
        mPatientDetailEdit = (EditText) findViewById(R.id.patientDetail);
        AppUtils.setBackgroundDrawable(mIdCardEdit, ThemeManager.getInstance(this).getEditBgDrawable());
        AppUtils.setBackgroundDrawable(mPatientDetailEdit, ThemeManager.getInstance(this).getEditBgDrawable());

        //commit
        Button commitBtn = (Button) findViewById(R.id.commit_btn);
        AppUtils.setBackgroundDrawable(commitBtn, ThemeManager.getInstance(this).getButtonSelector());
        commitBtn.setOnClickListener(this);

        mStaff = getIntent().getParcelableExtra("staff1");
        homemakingText.setText(mCareCategory.getDescription());
        nameText.setText(mStaff.getRealName());

        // Only category 23 shows the time fields and sends timeStart/timeEnd. The defaults are the
        // next whole hour and the hour after it, wrapping past midnight. At 14:35, for example,
        // they read "15:00" and "16:00"; at 23:10, "0:00" and "1:00".
        if (mCareCategory.getId() == AppConstants.CATEGORY_HOURLY) {
            findViewById(R.id.time_layout).setVisibility(View.VISIBLE);
            SimpleDateFormat formatter = new SimpleDateFormat("HH");
            int hour = Integer.valueOf(formatter.format(new Date(System.currentTimeMillis())));
            hour = (hour + 1) % 24;
            mStartTimeBtn.setText(hour + ":00");
            mEndTimeBtn.setText((hour + 1) % 24 + ":00");

        } else if (mCareCategory.getId() == AppConstants.CATEGORY_NANNY) {
            //暂时什么都没有
        } else if (mCareCategory.getId() == AppConstants.CATEGORY_CARE) {
            findViewById(R.id.patientinfo_layout).setVisibility(View.VISIBLE);
        }

        // The price shows only when both the unit price and the unit type are non-null. For
        // example, "120" and "day" give "120/day". Otherwise a fixed string resource is shown
        // instead.
        if(mCareCategory.getPriceUnitType()!=null&&mCareCategory.getUnitPrice()!=null){
            priceText.setText(mCareCategory.getUnitPrice() + "/" + mCareCategory.getPriceUnitType());
        }else{
            priceText.setText(R.string.mianyi);
        }

        //paymenttype
        findViewById(R.id.payment_alipay).setOnClickListener(this);
        findViewById(R.id.payment_ecard).setOnClickListener(this);
        findViewById(R.id.payment_offline).setOnClickListener(this);

        mAlipayCheck = (CheckBox) findViewById(R.id.alipay_check);
        mEcardCheck = (CheckBox) findViewById(R.id.ecard_check);
        mOfflineCheck = (CheckBox) findViewById(R.id.offline_check);

        mAlipayCheck.setButtonDrawable(ThemeManager.getInstance(ReserveActivity.this).getCheckBoxDrawable());
        mEcardCheck.setButtonDrawable(ThemeManager.getInstance(ReserveActivity.this).getCheckBoxDrawable());
        mOfflineCheck.setButtonDrawable(ThemeManager.getInstance(ReserveActivity.this).getCheckBoxDrawable());

        mAlipayCheck.setChecked(true);
        mLoadingDlg = new LoadingDialog(this);

        // The preference keys end with the user id, so each account on the device keeps its own
        // default. If the id, name and phone are all saved, the address, city and province are
        // loaded too, defaulting to "". If only the name and phone are saved, just those two are
        // filled. Otherwise the account's real name and mobile are used. In the last two cases the
        // address stays empty, so checkInput() blocks submission until a contact is picked.
        String contactId = SharedPreferencesHelper.getInstance(this)
                .getString("default_contact_id" + MemberUtils.getInstance(this).getUser().getId(), null);
        String contactName = SharedPreferencesHelper.getInstance(this)
                .getString("default_contact_name_pref" + MemberUtils.getInstance(this).getUser().getId(), null);
        String phone = SharedPreferencesHelper.getInstance(this)
                .getString("default_contact_phone_pref" + MemberUtils.getInstance(this).getUser().getId(), null);
        if (contactId != null && contactName != null && phone != null) {
            String address = SharedPreferencesHelper.getInstance(this)
                    .getString("default_contact_address_pref" + MemberUtils.getInstance(this).getUser().getId(), "");
            mCity = SharedPreferencesHelper.getInstance(this)
                    .getString("default_contact_city_pref" + MemberUtils.getInstance(this).getUser().getId(), "");
            mProvince = SharedPreferencesHelper.getInstance(this)
                    .getString("default_contact_province_pref" + MemberUtils.getInstance(this).getUser().getId(), "");
            mContactId = contactId;
            mLinkManText.setText(contactName);
            mTelphoneText.setText(phone);
            mServAddrText.setText(address);

        } else if (contactName != null && phone != null) {
            mLinkManText.setText(contactName);
            mTelphoneText.setText(phone);

        } else {
            User user = MemberUtils.getInstance(this).getUser();
            mLinkManText.setText(user.getRealName());
            mTelphoneText.setText(user.getMobilePhone());
        }


        // The tutorial is posted with a 100 ms delay instead of being shown directly inside
        // onCreate.
        if (TutorialDialog.isShowReserveTutorials(this)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new TutorialDialog(ReserveActivity.this).showReserveTutorials();
                }
            }, 100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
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
            case R.id.payment_alipay:
                mAlipayCheck.setChecked(true);
                mEcardCheck.setChecked(false);
                mOfflineCheck.setChecked(false);
                mPaymentType = PaymentInfo.PAYMENT_ACCOUNT_ALIPAY;
                break;
            // Opens the contact manager in choose mode with request code 1, which onActivityResult
            // matches.
            case R.id.editContact:
                Intent editContactIntent = new Intent(this, ContactManagerActivity.class);
                editContactIntent.putExtra("mode", ContactManagerActivity.MODE_CHOOSE);
                startActivityForResult(editContactIntent, 1);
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
            // This picker opens at the current hour with minute 0 in 24-hour mode. The chosen time
            // is padded to two digits per part: 9:05 becomes "09:05" and 14:30 stays "14:30". The
            // defaults written in onCreate, such as "9:00", are not padded.
            case R.id.btnStartTime:
                SimpleDateFormat startHourFormat = new SimpleDateFormat("HH");
                int hour = Integer.valueOf(startHourFormat.format(new Date(System.currentTimeMillis())));
                new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Padding starts from "0" and appends the value only when it is
                                // below 10. Otherwise the string is replaced by the full number.
                                // The minutes below follow the same rule.
                                String hh = "0";
                                if (hourOfDay < 10) {
                                    hh += hourOfDay;
                                } else {
                                    hh = String.valueOf(hourOfDay);
                                }
                                String mm = "0";
                                if (minute < 10) {
                                    mm += minute;
                                } else {
                                    mm = String.valueOf(minute);
                                }
                                mStartTimeBtn.setText(hh + ":" + mm);
                            }
                        }, hour, 0, true).show();
                break;

            // This picker opens at the hour after the current one, wrapping 23 to 0, and pads the
            // chosen time the same way. commit() sends both button texts exactly as they are
            // shown.
            case R.id.btnEndTime:
                SimpleDateFormat endHourFormat = new SimpleDateFormat("HH");
                int hours = Integer.valueOf(endHourFormat.format(new Date(System.currentTimeMillis())));
                new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                String hh = "0";
                                if (hourOfDay < 10) {
                                    hh += hourOfDay;
                                } else {
                                    hh = String.valueOf(hourOfDay);
                                }
                                String mm = "0";
                                if (minute < 10) {
                                    mm += minute;
                                } else {
                                    mm = String.valueOf(minute);
                                }
                                mEndTimeBtn.setText(hh + ":" + mm);
                            }
                        }, (hours + 1) % 24, 0, true).show();
                break;
        }
    }

    /**
     * Checks run in order and only the first failure is shown: a service count of 0, then any
     * empty contact name, phone or address, then, for the care category only, an empty id card or
     * patient detail. The time fields are not checked here.
     */
    private boolean checkInput() {
        boolean result = false;
        if (mNumberView.getNowNumber() == 0) {
            AppUtils.showToast(this, "服务次数需大于0");
        } else if (mLinkManText.getText().length() == 0 ||
                mTelphoneText.getText().length() == 0 ||
                mServAddrText.getText().length() == 0) {
            AppUtils.showToast(this, "请选择联系人详细信息");
        } else if (mCareCategory.getId() == AppConstants.CATEGORY_CARE && (mIdCardEdit.getText().length() == 0
                || mPatientDetailEdit.getText().length() == 0)) {
            AppUtils.showToast(this, "请输入病人信息");
        } else {
            result = true;
        }
        return result;

    }

    /**
     * The loading dialog is shown before the JSON is built, and the request callback dismisses it.
     * The top-level object holds the category id, staff id, payment type, the quantity as a string
     * (3 becomes "3") and the nested userContactInfo.
     */
    private void commit() {
        mLoadingDlg.show();

        String linkman = mLinkManText.getText().toString();
        String phone = mTelphoneText.getText().toString();
        String address = mServAddrText.getText().toString();
        String patientId = mIdCardEdit.getText().toString();
        String patientDetail = mPatientDetailEdit.getText().toString();

        JSONObject jobj = new JSONObject();
        JSONObject contactJobj = new JSONObject();
        JSONObject patientJobj = new JSONObject();
        MainApplication application = (MainApplication) getApplication();
        try {
            // org.json drops a key whose value is null, so a null city or province is left out
            // rather than sent as null.
            if (mContactId != null) {
                contactJobj.put("id", mContactId);
            }
            contactJobj.put("name", linkman);
            contactJobj.put("phone", phone);
            contactJobj.put("address", address);
            contactJobj.put("city", mCity);
            contactJobj.put("province", mProvince);

            // The patient object is always filled, but it is attached only for the care category
            // further down.
            patientJobj.put("patientId", patientId);
            patientJobj.put("patientDesc", patientDetail);

            jobj.put("careCategory", mCareCategory.getId());
            jobj.put("staffId", mStaff.getId());
            jobj.put("paymentType", mPaymentType);
            jobj.put("quantity", String.valueOf(mNumberView.getNowNumber()));
            jobj.put("userContactInfo", contactJobj);
            // The hourly category adds timeStart and timeEnd from the button texts, and the care
            // category adds patientInfo. Other categories send neither.
            if (mCareCategory.getId() == AppConstants.CATEGORY_HOURLY) {
                jobj.put("timeStart", mStartTimeBtn.getText().toString());
                jobj.put("timeEnd", mEndTimeBtn.getText().toString());
            } else if (mCareCategory.getId() == AppConstants.CATEGORY_CARE) {
                jobj.put("patientInfo", patientJobj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MemberUtils.getInstance(this).reserve(jobj.toString(), new OnAppRequestFinished() {

            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                // Success shows a toast and then calls myselfAction(). Failure shows the server
                // message. In both cases the dialog is dismissed afterwards.
                if (status == AppServer.REQUEST_SUCCESS) {
                    AppUtils.showToast(ReserveActivity.this, "预约成功");
                    myselfAction();
                } else {
                    AppUtils.showToast(ReserveActivity.this, msg);
                }

                mLoadingDlg.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code 1 with result code 1 is handled, and any other result
        // leaves the contact as it was. A picked contact replaces the id, the three texts, the
        // city and the province. Because this fills the address, checkInput() can then pass its
        // contact step.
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
