/*
 * Lets the user pick an address and returns it to the calling screen as the "keywords" extra with
 * result code 1. Each non-empty text typed in the address box is sent to the Baidu suggestion
 * search for the current city. The results arrive later and fill the suggestion list; tapping a
 * suggestion copies it into the box and narrows later searches to that suggestion's city. Unless
 * the "simple" extra is true, a logged-in user's saved contacts are listed too, and tapping one
 * returns its address directly. The OK button returns whatever is typed, while back, menu and
 * popup entries are handled by the base class through super.onClick.
 */
package com.allavik.homemaking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.adapter.items.ContactItemView;
import com.allavik.homemaking.provider.Contact;
import com.allavik.homemaking.provider.ContactHelper;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.adapter.CustomBaseAdapter;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.util.List;

public class AddressActivity extends BaseActivity implements OnGetSuggestionResultListener, AdapterView.OnItemClickListener{

    private ArrayAdapter<String> sugAdapter = null;
    /**
     * Last suggestion response, kept so a tapped list entry can be mapped back to its city; null
     * until the first response arrives.
     */
    private SuggestionResult mResult;
    private SuggestionSearch mSuggestionSearch = null;

    private View mContactView;
    private ListView mContactList;
    private ListView mSuggestList;
    private AutoCompleteTextView mAddressEdit;
    /**
     * City sent with every suggestion request; it starts as the application's city and is replaced
     * when a suggestion is chosen.
     */
    private String mCity;
    /**
     * Created only when contacts are shown; stays null in simple mode.
     */
    private ContactAdapter mAdapter;
    private ImageButton mClearBtn;

    /**
     * Read from the "simple" intent extra; when true, the contact section is hidden and never
     * loaded.
     */
    private boolean mIsSimple = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before super.onCreate, because the base class looks up the title
        // bar, back and menu buttons in it and would get null otherwise.
        setContentView(R.layout.activity_address);
        super.onCreate(savedInstanceState);
        ((TextView)findViewById(R.id.title)).setText(R.string.address_title);
        MainApplication application = (MainApplication)getApplication();
        mCity = application.getCity();
        mIsSimple = getIntent().getBooleanExtra("simple",false);
        mAddressEdit = (AutoCompleteTextView) findViewById(R.id.address_edit);
        AppUtils.setBackgroundDrawable(mAddressEdit, ThemeManager.getInstance(this).getEditBgDrawable());
        Button okBtn = (Button)findViewById(R.id.ok_btn);
        AppUtils.setBackgroundDrawable(okBtn, ThemeManager.getInstance(this).getButtonSelector());
        okBtn.setOnClickListener(this);
        TextView contactTitle = (TextView)findViewById(R.id.contact_title);
        contactTitle.setTextColor(ThemeManager.getInstance(this).getThemeColor());
        mContactView = findViewById(R.id.contactView);
        mSuggestList = (ListView)findViewById(R.id.suggestList);
        mContactList = (ListView)findViewById(R.id.contactList);

        mSuggestList.setOnItemClickListener(this);
        mContactList.setOnItemClickListener(this);
        mClearBtn = (ImageButton)findViewById(R.id.clear_btn);
        mClearBtn.setOnClickListener(this);
        if(mIsSimple){
            mContactView.setVisibility(View.GONE);
        }else {

            mAdapter = new ContactAdapter(this);
            // Contacts are read only for a logged-in user; otherwise the contact list never gets
            // an adapter and stays empty. The adapter is attached only once the read callback
            // delivers the data.
            if(MemberUtils.getInstance(this).haveLogin()){
                ContactHelper.getInstance(this).read(MemberUtils.getInstance(this).getUser().getId(),new ContactHelper.OnReadContactListener() {
                    @Override
                    public void onReadContact(List<Contact> contactList) {
                        mAdapter.setData(contactList);
                        mContactList.setAdapter(mAdapter);
                    }
                });
            }

        }

        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(this);

        sugAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        mSuggestList.setAdapter(sugAdapter);

        mAddressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The clear button is shown only while the box holds text; after the box is
                // cleared to "", the button hides.
                if(mAddressEdit.getText().length() > 0){
                    mClearBtn.setVisibility(View.VISIBLE);
                }else {
                    mClearBtn.setVisibility(View.GONE);
                }
                // Empty text sends no request, so the suggestion list keeps its last entries
                // unless the clear button hides it.
                if (s.length() <= 0) {
                    return;
                }


                // Results arrive later in onGetSuggestionResult. The city used is the current
                // mCity, so once a suggestion has been chosen, searches are bound to that
                // suggestion's city.
                mSuggestionSearch
                        .requestSuggestion((new SuggestionSearchOption())
                                .keyword(s.toString()).city(mCity));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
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
    protected void onDestroy() {
        // Releases the suggestion search created in onCreate, before the base teardown runs.
        mSuggestionSearch.destroy();
        super.onDestroy();
    }

    @Override
    public void onGetSuggestionResult(SuggestionResult res) {
        // A missing response or suggestion list hides the list but leaves mResult and the adapter
        // as they were.
        if (res == null || res.getAllSuggestions() == null) {
            mSuggestList.setVisibility(View.GONE);
            return;
        }
        sugAdapter.clear();
        mResult = res;
        // Entries with a null key are skipped, so list positions can differ from positions in the
        // response. For keys A, null, B the list shows A and B, and position 1 means B.
        for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
            if (info.key != null)
                sugAdapter.add(info.key);
        }
        sugAdapter.notifyDataSetChanged();
        mSuggestList.setVisibility(View.VISIBLE);

    }
    @Override
    public void onClick(View v) {
        // The base handler runs first and dismisses its popup menu on every click, then handles
        // back and menu; OK and clear fall through its switch.
        super.onClick(v);
        if(v.getId() == R.id.ok_btn){
            // When nothing is typed, a toast is shown and the screen stays open instead of
            // returning an empty address.
            if(mAddressEdit.getText().length() == 0){
                AppUtils.showToast(this,"请输入地址");
            }else {
                Intent intent = new Intent();
                intent.putExtra("keywords",mAddressEdit.getText().toString());
                setResult(1,intent);
                finish();
            }
        }else if( v.getId() == R.id.clear_btn){
            // Setting "" triggers onTextChanged, which hides this button but sends no request, so
            // the list is hidden here.
            mAddressEdit.setText("");
            mSuggestList.setVisibility(View.GONE);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent == mContactList){
            // A null contact address is returned as an empty keywords string, still with result
            // code 1.
            Contact contact = (Contact)mAdapter.getItem(position);
            Intent intent = new Intent();
            String keywords ="";
            if(contact.getAddress()!=null){
                keywords = contact.getAddress();
            }
            intent.putExtra("keywords",keywords);
            setResult(1,intent);
            finish();
        }else  if(parent == mSuggestList) {
            String keyword = sugAdapter.getItem(position);

            mAddressEdit.setText(keyword);
            // Later searches are limited to the chosen suggestion's city instead of the
            // application city. Entries with no key are not listed, so the entry is found by key.
            for (SuggestionResult.SuggestionInfo info : mResult.getAllSuggestions()) {
                // If several entries share the key, the first one's city is used.
                if (keyword.equals(info.key)) {
                    mCity = info.city;
                    break;
                }
            }
        }
    }

    /**
     * Renders a contact as its name plus one address line; used only when the contact section is
     * shown.
     */
    class ContactAdapter extends CustomBaseAdapter{

        public ContactAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        protected View getItemView(int index, Object bean, View itemView, ViewGroup parent) {

            ContactItemView itemLayout = null;
            // A new row is built only when no recycled view is offered. The mobile field is hidden
            // at creation and stays hidden when the row is reused.
            if (itemView == null) {
                itemLayout = new ContactItemView(mContext);
                itemView = itemLayout;
                itemLayout.mItemMobile.setVisibility(View.GONE);
            }else{
                itemLayout = (ContactItemView)itemView;
            }
            Contact contact = (Contact)bean;
            itemLayout.mItemName.setText(contact.getName());
            // City and address are joined with no separator and null parts are skipped. For
            // example, city "X" and address "Y 12" give "XY 12", and a null city gives "Y 12".
            String address = "";
            if(contact.getCity() != null){
                address += contact.getCity();
            }
            if(contact.getAddress()!=null){
                address += contact.getAddress();
            }
            itemLayout.mItemAddress.setText(address);
            return itemView;
        }
    }
}
