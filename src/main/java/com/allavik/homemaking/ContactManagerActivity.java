/*
 * Shows the signed-in user's saved contacts in a list and lets the user either manage them or,
 * when started with the "mode" extra set to MODE_CHOOSE, pick one to return. The list is first
 * filled from the local ContactHelper store. Then syncContact fetches the server copy, replaces
 * the local store and re-reads it into the adapter. Adding or editing a contact opens
 * UpdateContactActivity with request code 1, and a result code of 1 reloads the list. A chosen
 * contact is saved as the per-user default in SharedPreferencesHelper and sent back with result
 * code 1.
 */
package com.allavik.homemaking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.adapter.items.ContactItemView;
import com.allavik.homemaking.provider.Contact;
import com.allavik.homemaking.provider.ContactHelper;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.adapter.CustomBaseAdapter;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.util.List;

/**
 * 地址管理
 */
public class ContactManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

  /**
   * Values of the "mode" intent extra. Only MODE_CHOOSE is tested anywhere, so any other value, or
   * no extra at all, behaves like MODE_MANAGE in both the click and the row logic.
   */
  public static final int MODE_MANAGE = 0;    // 管理
  public static final int MODE_CHOOSE = 1;    // 选择

  private ListView mContactList;
  private ContactAdapter mAdapter;
  private Button mBottomBtn;

  /**
   * Default contact loaded in onCreate from per-user preferences. The adapter compares rows
   * against mDefaultContactId and marks rows only when mDefaultName is non-null.
   */
  private String mDefaultContactId;
  private String mDefaultName;
  private String mDefaultPhone;
  private String mDefaultAddress; // 详细地址
  private String mDefaultCity;

  private int mode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_contact_manager);

    super.onCreate(savedInstanceState);

    TextView title = (TextView) findViewById(R.id.title);
    title.setText(R.string.address_book);

    mode = getIntent().getIntExtra("mode", MODE_MANAGE);

    mBottomBtn = (Button) findViewById(R.id.bottom_btn);
    AppUtils.setBackgroundDrawable(mBottomBtn,
        ThemeManager.getInstance(this).getButtonSelector());
    mBottomBtn.setOnClickListener(this);

    //获得选中的联系人信息
    mDefaultContactId = SharedPreferencesHelper.getInstance(this).getString(
        "default_contact_id" + MemberUtils.getInstance(this).getUser().getId(), null);
    // Each key ends with the user id, so defaults are kept per account; for user id 42 the name
    // key becomes "default_contact_name_pref42". A key that is not stored reads as null.
    mDefaultName = SharedPreferencesHelper.getInstance(this).getString(
        "default_contact_name_pref" + MemberUtils.getInstance(this).getUser().getId(), null);
    mDefaultPhone = SharedPreferencesHelper.getInstance(this).getString(
        "default_contact_phone_pref" + MemberUtils.getInstance(this).getUser().getId(), null);
    mDefaultAddress = SharedPreferencesHelper.getInstance(this).getString(
        "default_contact_address_pref" + MemberUtils.getInstance(this).getUser().getId(), null);
    mDefaultCity = SharedPreferencesHelper.getInstance(this).getString(
        "default_contact_city_pref" + MemberUtils.getInstance(this).getUser().getId(), null);

    mContactList = (ListView) findViewById(R.id.contactList);
    mContactList.setOnItemClickListener(this);

    // The adapter is attached empty and is filled by the local read callback. syncContact may
    // later replace the same list with the server copy.
    mAdapter = new ContactAdapter(this);
    mContactList.setAdapter(mAdapter);
    ContactHelper.getInstance(this).read(MemberUtils.getInstance(this).getUser().getId(),
        new ContactHelper.OnReadContactListener() {

          @Override
          public void onReadContact(List<Contact> list) {
            mAdapter.setData(list);
          }
        });

    syncContact();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Pairs with the onPause call so the analytics session covers only the time this screen is in
    // front.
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
    case R.id.bottom_btn:
      // Opens the editor in add mode under request code 1, the same code onActivityResult checks
      // before reloading the list.
      Intent intent = new Intent(this, UpdateContactActivity.class);
      intent.putExtra("mode", UpdateContactActivity.MODE_ADD);
      startActivityForResult(intent, 1);
      break;
    default:
      break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Contact contact = (Contact) mAdapter.getItem(position);
    // Choosing requires the contact to have an id. In manage mode, or for a contact without an id,
    // the tap falls through to editing instead.
    if (mode == MODE_CHOOSE && contact.getId() != null) {
      // 选择地址
      Intent intent = new Intent();
      intent.putExtra("contact", contact);
      // Stores the chosen contact's fields under the same per-user keys onCreate reads, plus a
      // province key, so the next opening in choose mode marks this contact as the default.
      SharedPreferencesHelper.getInstance(this).setString(
          "default_contact_id" + MemberUtils.getInstance(this).getUser().getId(),
          contact.getId());
      SharedPreferencesHelper.getInstance(this).setString(
          "default_contact_name_pref" + MemberUtils.getInstance(this).getUser().getId(),
          contact.getName());
      SharedPreferencesHelper.getInstance(this).setString(
          "default_contact_phone_pref" + MemberUtils.getInstance(this).getUser().getId(),
          contact.getPhone());
      SharedPreferencesHelper.getInstance(this).setString(
          "default_contact_address_pref" + MemberUtils.getInstance(this).getUser().getId(),
          contact.getAddress());
      SharedPreferencesHelper.getInstance(this).setString(
          "default_contact_city_pref" + MemberUtils.getInstance(this).getUser().getId(),
          contact.getCity());
      SharedPreferencesHelper.getInstance(this).setString(
          "default_contact_province_pref" + MemberUtils.getInstance(this).getUser().getId(),
          contact.getProvince());
      // The caller receives result code 1 with the contact in the "contact" extra, and finish
      // returns to it right away.
      setResult(1, intent);
      finish();
    } else {
      // 编辑地址
      Intent intent = new Intent(this, UpdateContactActivity.class);
      intent.putExtra("contact", contact);
      intent.putExtra("mode", UpdateContactActivity.MODE_EDIT);
      startActivityForResult(intent, 1);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request 1 with result 1 triggers a reload from the local store. Any other result,
    // including a cancel, leaves the current list as it is.
    if (requestCode == 1 && resultCode == 1) {
      ContactHelper.getInstance(this).read(
          MemberUtils.getInstance(this).getUser().getId(),
          new ContactHelper.OnReadContactListener() {
            @Override
            public void onReadContact(List<Contact> list) {
              mAdapter.setData(list);
            }
          });
    }
  }

  class ContactAdapter extends CustomBaseAdapter {
    public ContactAdapter(Context context) {
      super(context);
    }

    @Override
    protected View getItemView(int position, Object data, View convertView, ViewGroup parent) {
      ContactItemView itemView;
      // Reuses the recycled row view when one is passed, otherwise creates a ContactItemView. The
      // cast assumes this adapter only recycles its own rows.
      if (convertView == null) {
        itemView = new ContactItemView(mContext);
        convertView = itemView;
      } else {
        itemView = (ContactItemView) convertView;
      }

      Contact contact = (Contact) data;

      itemView.mItemName.setText(contact.getName());
      itemView.mItemMobile.setText(contact.getPhone());
      itemView.mItemAddress.setText(contact.getCompleteAddress());

      // 选择时需要标识选中的联系人
      if (mode == MODE_CHOOSE && mDefaultName != null) {
        if (contact.getId() != null && contact.getId().equals(mDefaultContactId)) {
          itemView.setItemSelected(true);
        } else {
          itemView.setItemSelected(false);
        }
      }

      return convertView;
    }
  }

  /**
   * Fetches contacts from the server. On success with at least one contact, it clears the local
   * store and writes the list for the current user. Only after the write callback does it re-read
   * the store into the adapter, so the list shows exactly what was written. A failed request or an
   * empty list leaves both the local store and the list untouched.
   */
  private void syncContact() {
    MemberUtils.getInstance(this).getContact(new OnAppRequestFinished() {
      @SuppressWarnings("unchecked")
      @Override
      public void onAppRequestFinished(int code, String errorMsg, Object data) {
        if (code == AppServer.REQUEST_SUCCESS) {
          List<Contact> list = (List<Contact>) data;
          if (ContactManagerActivity.this != null && list.size() > 0) {
            ContactHelper.getInstance(ContactManagerActivity.this).clear();
            ContactHelper.getInstance(ContactManagerActivity.this).writeContact(list,
                MemberUtils.getInstance(ContactManagerActivity.this).getUser().getId(),
                new ContactHelper.OnWriteContactListener() {
              @Override
              public void onWriteContactFinished() {
                ContactHelper.getInstance(ContactManagerActivity.this).read(
                    MemberUtils.getInstance(ContactManagerActivity.this).getUser().getId(),
                    new ContactHelper.OnReadContactListener() {
                      @Override
                      public void onReadContact(List<Contact> list) {
                        mAdapter.setData(list);
                      }
                    });
              }
            });
          }
        }
      }
    });
  }
}
