/*
 * Lets the user create a new delivery contact or edit or delete an existing one, then refreshes
 * the locally cached contact list and closes. onCreate reads the mode and the contact from the
 * launching Intent and fills the form; the commit or delete button validates and sends one server
 * request through MemberUtils. Every successful request ends in update(), which reloads all
 * contacts from the server, rewrites the ContactHelper store, sets result 1 and finishes. The
 * default-contact fields kept in SharedPreferencesHelper are rewritten or removed when the touched
 * contact is the stored default, under keys suffixed with the user id.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.provider.Contact;
import com.allavik.homemaking.provider.ContactHelper;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.util.List;

//新增或修改联系人地址
public class UpdateContactActivity extends BaseActivity {

    /**
     * MODE_ADD and MODE_EDIT are the values expected in the Intent's "mode" extra; a missing extra
     * falls back to MODE_ADD.
     */
    public final static int MODE_ADD = 0;

    public final static int MODE_EDIT = 1;

    /**
     * Any value other than the two modes leaves the title text untouched, and commit then
     * validates but sends no request.
     */
    private int mode;

    private EditText mLinkman;

    private EditText mTelphone;

    private EditText mAddressEdit;

    private Button mAreaBtn;

    /**
     * Comes from the "contact" Parcelable extra; it is read only in edit mode and on delete, is
     * changed in place by edit(), and is replaced by the new contact after a successful add.
     */
    private Contact mInfo;

    /**
     * The area fields start empty and are filled from mInfo in edit mode or from the picker
     * result; these fields, not the area button text, are what gets saved.
     */
    private String mCity = "";

    private String mProvince = "";

    /**
     * Shown when a request starts and dismissed either in a request's failure branch or by
     * update() just before finishing.
     */
    private LoadingDialog mLoadingDlg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update_contact);
        super.onCreate(savedInstanceState);
        TextView title = (TextView) findViewById(R.id.title);
        mInfo = getIntent().getParcelableExtra("contact");
        // Mode must be read before the title and form are set up, because both branches below
        // depend on it.
        mode = getIntent().getIntExtra("mode",MODE_ADD);
        if (mode == MODE_ADD){
            title.setText(R.string.add_linkman);
        } else if (mode == MODE_EDIT){
            title.setText(R.string.modify_linkman);
        }

        mLinkman = (EditText) findViewById(R.id.linkManEdit);
        mTelphone = (EditText) findViewById(R.id.telphoneEdit);
        mAddressEdit = (EditText) findViewById(R.id.addressEdit);

        AppUtils.setBackgroundDrawable(mLinkman,ThemeManager.getInstance(this).getEditBgDrawable());
        AppUtils.setBackgroundDrawable(mTelphone,ThemeManager.getInstance(this).getEditBgDrawable());
        AppUtils.setBackgroundDrawable(mAddressEdit,ThemeManager.getInstance(this).getEditBgDrawable());

        mAreaBtn = (Button) findViewById(R.id.btnArea);
        AppUtils.setBackgroundDrawable(mAreaBtn,ThemeManager.getInstance(this).getEditBgDrawable());

        mAreaBtn.setOnClickListener(this);

        Button delBtn = (Button) findViewById(R.id.btnDel);
        delBtn.setTextColor(ThemeManager.getInstance(this).getTitleColors());

        Button commitBtn = (Button) findViewById(R.id.commit_btn);
        AppUtils.setBackgroundDrawable(commitBtn,ThemeManager.getInstance(this).getButtonSelector());
        commitBtn.setOnClickListener(this);

        if (mode == MODE_ADD){
            // Add mode prefills name and phone from the logged-in user and hides delete, since
            // there is nothing to delete yet.
            User current = MemberUtils.getInstance(this).getUser();
            mLinkman.setText(current.getRealName());
            mTelphone.setText(current.getMobilePhone());
            delBtn.setVisibility(View.GONE);
        } else if (mode == MODE_EDIT){
            // A contact without an id has no server record to delete, so the delete button stays
            // hidden and gets no listener.
            if (mInfo.getId() == null){
                delBtn.setVisibility(View.GONE);
            } else {
                delBtn.setVisibility(View.VISIBLE);
                delBtn.setOnClickListener(this);
            }

            mLinkman.setText(mInfo.getName());
            mTelphone.setText(mInfo.getPhone());
            // The area label shows a shared value once, e.g. province "P" and city "P" give "P",
            // while "P" and "C" give "PC"; with only a city, mProvince stays empty.
            if (mInfo.getProvince() != null && mInfo.getCity() != null){
                if (mInfo.getProvince().equals(mInfo.getCity())){
                    mAreaBtn.setText(mInfo.getCity());
                } else {
                    mAreaBtn.setText(mInfo.getProvince() + mInfo.getCity());
                }
                mCity = mInfo.getCity();
                mProvince = mInfo.getProvince();
            } else if (mInfo.getCity() != null){
                mAreaBtn.setText(mInfo.getCity());
                mCity = mInfo.getCity();
            }

            if (mInfo.getAddress() != null){
                mAddressEdit.setText(mInfo.getAddress());
            }
        }

        mLoadingDlg = new LoadingDialog(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics needs onResume and onPause paired on every screen to measure the
        // session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Commit runs checkInput first and then dispatches on mode; a failed check has already
        // shown its toast.
        if (view.getId() == R.id.commit_btn){
            if (checkInput()){
                if (mode == MODE_ADD){
                    add();
                } else if (mode == MODE_EDIT){
                    edit();
                }
            }
        } else if (view.getId() == R.id.btnDel){
            delete();
        } else if (view.getId() == R.id.btnArea){
            Intent intent = new Intent(this,ProvinceCityActivity.class);
            // Request code 1 is the value onActivityResult looks for to accept the picked area.
            startActivityForResult(intent,1);
        }
    }

    /**
     * Returns true only when all four fields are non-empty and the phone passes
     * AppUtils.validateMobile; the area is checked through the button text, and exactly one toast
     * explains a rejection.
     */
    private boolean checkInput(){
        String linkman = mLinkman.getText().toString();
        String telphone = mTelphone.getText().toString();
        String address = mAddressEdit.getText().toString();
        String city = mAreaBtn.getText().toString();
        boolean result = false;

        if (linkman.length() == 0 || telphone.length() == 0
                || address.length() == 0 || city.length() == 0){
            AppUtils.showToast(this, R.string.intact_toast);
        } else {
            if (!AppUtils.validateMobile(telphone)){
                AppUtils.showToast(this,R.string.invalid_phone);
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds a new Contact from the form and the picked area and asks the server to add it.
     */
    private void add(){
        String linkman = mLinkman.getText().toString();
        String telphone = mTelphone.getText().toString();
        String address = mAddressEdit.getText().toString();

        mLoadingDlg.show();
        final Contact contact = new Contact();
        contact.setName(linkman);
        contact.setPhone(telphone);
        contact.setAddress(address);
        contact.setCity(mCity);
        contact.setProvince(mProvince);

        MemberUtils.getInstance(this).addContact(contact, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == AppServer.REQUEST_SUCCESS){
                    // Keeps the added contact in mInfo so that update() can write it locally if
                    // the list reload fails.
                    mInfo = contact;
                    update();
                    if (UpdateContactActivity.this != null){
                        // Stores the new contact as the default under six keys, each a prefix plus
                        // the user id, so user id "7" gives "default_contact_id7".
                        SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                .setString("default_contact_id" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                        contact.getId());
                        SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                .setString("default_contact_name_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                        contact.getName());
                        SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                .setString("default_contact_phone_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                        contact.getPhone());
                        SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                .setString("default_contact_address_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                        contact.getAddress());
                        SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                .setString("default_contact_city_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                        contact.getCity());
                        SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                .setString("default_contact_province_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                        contact.getProvince());
                    }
                } else {
                    // On failure the activity stays open with the form intact and the server
                    // message is shown.
                    AppUtils.showToast(UpdateContactActivity.this,msg);
                    mLoadingDlg.dismiss();
                }
            }
        });
    }

    /**
     * Changes mInfo in place before sending, so after a failed request the in-memory contact
     * already holds the new values.
     */
    private void edit(){
        String linkman = mLinkman.getText().toString();
        String telphone = mTelphone.getText().toString();
        String address = mAddressEdit.getText().toString();
        mLoadingDlg.show();
        mInfo.setName(linkman);
        mInfo.setPhone(telphone);
        mInfo.setAddress(address);
        mInfo.setCity(mCity);
        mInfo.setProvince(mProvince);
        MemberUtils.getInstance(this).modifyContact(mInfo, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == AppServer.REQUEST_SUCCESS) {
                    update();
                    if (UpdateContactActivity.this != null){
                        // An empty string is the fallback when no default is stored, so an absent
                        // default never matches and nothing is rewritten.
                        String defaultContactId = SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                .getString("default_contact_id" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),"");
                        if (defaultContactId.equals(mInfo.getId())){
                            // The cached default is refreshed only when the edited contact is the
                            // default, so its stored name, phone and address match the server.
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .setString("default_contact_id" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                            mInfo.getId());
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .setString("default_contact_name_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                            mInfo.getName());
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .setString("default_contact_phone_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                            mInfo.getPhone());
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .setString("default_contact_address_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                            mInfo.getAddress());
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .setString("default_contact_city_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                            mInfo.getCity());
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .setString("default_contact_province_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),
                                            mInfo.getProvince());
                        }
                    }
                } else {
                    AppUtils.showToast(UpdateContactActivity.this,msg);
                    mLoadingDlg.dismiss();
                }
            }
        });
    }

    /**
     * Deletes by mInfo's id; the button is wired only in edit mode when that id is non-null.
     */
    private void delete(){
        mLoadingDlg.show();
        MemberUtils.getInstance(this).deleteContact(mInfo.getId(), new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == AppServer.REQUEST_SUCCESS) {
                    update();
                    if (UpdateContactActivity.this != null){
                        String defaultContactId = SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                .getString("default_contact_id" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),"");
                        // All six default-contact keys are removed together when the deleted
                        // contact was the stored default.
                        if (defaultContactId.equals(mInfo.getId())){
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .removeItem("default_contact_id" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId());
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .removeItem("default_contact_name_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId());
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .removeItem("default_contact_phone_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId());
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .removeItem("default_contact_address_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId());
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .removeItem("default_contact_city_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId());
                            SharedPreferencesHelper.getInstance(UpdateContactActivity.this)
                                    .removeItem("default_contact_province_pref" + MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId());
                        }
                    }
                } else {
                    AppUtils.showToast(UpdateContactActivity.this,msg);
                    mLoadingDlg.dismiss();
                }
            }
        });
    }

    /**
     * Reloads the whole contact list from the server and mirrors it into ContactHelper under the
     * current user id, then finishes with result 1.
     */
    private void update(){
        MemberUtils.getInstance(this).getContact(new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == AppServer.REQUEST_SUCCESS) {
                    final List<Contact> list = (List<Contact>) data;
                    if (UpdateContactActivity.this != null){
                        // Clearing first makes the local store hold exactly the server list, with
                        // no stale or deleted rows left behind.
                        ContactHelper.getInstance(UpdateContactActivity.this).clear();
                        ContactHelper.getInstance(UpdateContactActivity.this).writeContact(list,MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId(),new ContactHelper.OnWriteContactListener() {
                            @Override
                            public void onWriteContactFinished() {
                                // Result 1 tells the caller the contact list changed; it is set
                                // only once the asynchronous write has finished.
                                setResult(1);
                                mLoadingDlg.dismiss();
                                finish();
                            }
                        });
                    } else {
                        mLoadingDlg.dismiss();
                        finish();
                    }
                } else {
                    //若联系人修改或者添加成功 但是更新联系人地址失败 则将修改的内容更新到本地 保证数据的正确性 以及一致性
                    if (UpdateContactActivity.this != null){
                        ContactHelper.getInstance(UpdateContactActivity.this).writeContact(mInfo,MemberUtils.getInstance(UpdateContactActivity.this).getUser().getId());
                    }
                    // Even when the reload fails the screen finishes with result 1, since the add,
                    // edit or delete itself already succeeded.
                    mLoadingDlg.dismiss();
                    setResult(1);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the area picker started with request code 1 and returning result code 1 updates the
        // area.
        if (requestCode == 1){
            if (resultCode == 1){
                mProvince = data.getStringExtra("province");
                mCity = data.getStringExtra("city");

                // Equal names get the suffix 市 on both and show once, e.g. "X" gives "X市";
                // otherwise province gets 省 and city 市, e.g. "A" and "B" show "A省B市".
                if (mProvince.equals(mCity)){
                    mProvince += "市";
                    mCity += "市";
                    mAreaBtn.setText(mCity);
                } else {
                    mProvince += "省";
                    mCity += "市";
                    mAreaBtn.setText(mProvince + mCity);
                }
            }
        }
    }
}
